package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span

/**
 * A reference to a Bazel target label.
 */
data class BzlTargetRef(val label: String, val span: Span, val container: String?)
