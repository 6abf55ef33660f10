/*
 * Holds a named symbol declaration with its kind string and its source span.
 */
package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span

data class BzlSymbolDecl(
    val kind: String,
    val name: String,
    val span: Span,
)
