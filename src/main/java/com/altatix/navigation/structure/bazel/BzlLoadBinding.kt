/*
 * Pairs a name exported from a `.bzl` label with its local name and their source spans;
 * `aliasSpan` is nullable.
 */
package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span

data class BzlLoadBinding(
    val bzlLabel: String,
    val exportedName: String,
    val localName: String,
    val symbolSpan: Span,
    val aliasSpan: Span?,
)
