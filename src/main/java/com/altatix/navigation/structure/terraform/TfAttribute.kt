package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

/** `name = <value>`. */
data class TfAttribute(
    val name: String,
    val nameSpan: Span,
    val value: String,
    val valueSpan: Span,
    val literal: String?,
    val findInParent: String? = null,
)
