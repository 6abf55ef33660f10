/*
 * Holds a path string with its source span and a list of exclude strings.
 */
package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span

data class BzlPathRef(
    val path: String,
    val span: Span,
    val excludes: List<String>,
)
