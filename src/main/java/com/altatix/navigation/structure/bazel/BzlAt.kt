package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span

/**
 * What a position in a Bazel file points at: a rule declaration ([RuleDecl]), a local
 * [SymbolDecl], a `load` label string ([LoadFile]) or one of the symbols it binds ([LoadSymbol]),
 * a target reference ([TargetRef]), a bare identifier ([IdentRef]) or a path string ([PathRef]).
 */
sealed interface BzlAt {
    /**
     * The position lies on a rule declaration.
     */
    data class RuleDecl(val rule: BzlRuleDecl) : BzlAt

    /**
     * A symbol declared locally rather than bound by a load.
     */
    data class SymbolDecl(val sym: BzlSymbolDecl) : BzlAt

    /** The label string of a `load` and its span. */
    data class LoadFile(
        val label: String,
        val span: Span,
    ) : BzlAt

    /** An entry in a `load`'s symbol list. */
    data class LoadSymbol(val binding: BzlLoadBinding) : BzlAt

    /**
     * A target reference, distinct from a bare identifier or path string.
     */
    data class TargetRef(val ref: BzlTargetRef) : BzlAt

    /** A bare identifier. */
    data class IdentRef(val ref: BzlIdentRef) : BzlAt

    /** A path string. */
    data class PathRef(val ref: BzlPathRef) : BzlAt
}
