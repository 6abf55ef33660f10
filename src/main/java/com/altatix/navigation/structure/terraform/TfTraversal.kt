package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

/**
 * A traversal expression such as `var.region`, `module.vpc.sg_id` or `dependency.vpc.outputs.id`.
 */
data class TfTraversal(
    /**
     * The first name of the expression, such as `var` or `dependency`.
     */
    val root: TfLabel,
    /**
     * The attribute path after the root, in source order.
     */
    val parts: List<TfLabel>,
    /**
     * What holds the expression, if known.
     */
    val container: String?,
) {
    /** The text of the part at [index] after the root, or null if there is none. */
    fun part(index: Int): String? = parts.getOrNull(index)?.text

    /**
     * The span runs from the start of the root to the end of the last part. For `module.vpc.sg_id`
     * it runs from `m` to `d`, and a bare root keeps the root's own span.
     */
    val span: Span
        get() {
            val last = parts.lastOrNull() ?: root
            return Span(root.span.start, last.span.end)
        }
}
