package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

/** An entry of a values file and the path that reaches it. */
data class ValuesEntry(
    val path: List<String>,
    val key: Span,
    val valueSpan: Span?,
    val value: String,
)
