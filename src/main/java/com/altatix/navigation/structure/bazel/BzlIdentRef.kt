package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span

/** A bare identifier with its span and, if any, the name of its container. */
data class BzlIdentRef(
    val name: String,
    val span: Span,
    val container: String?,
)
