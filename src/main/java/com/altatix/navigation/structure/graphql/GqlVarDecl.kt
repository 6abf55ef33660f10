package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span

/** A variable declaration in an operation definition. */
data class GqlVarDecl(val name: String, val span: Span, val opSpan: Span)
