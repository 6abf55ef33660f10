/*
 * A named reference tagged with its kind, span, container and optional opSpan.
 */
package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span

data class GqlRef(
    val kind: GqlRefKind,
    val name: String,
    val span: Span,
    val container: String?,
    val opSpan: Span? = null,
)
