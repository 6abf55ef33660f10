package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/**
 * A rule declaration in a `.bzl` file. `file` is the `.bzl` the rule was
 * declared in.
 */
data class BzlRuleDecl(
    val ruleKind: String,
    val name: String,
    val file: Path,
    val span: Span,
)
