package com.altatix.navigation.structure

import app.navigation.SyntaxNode
import syntax.SourceSpan

/**
 * An inclusive character span `[start, end]`.
 */
data class Span(
    val start: Int,
    val end: Int,
) {
    /** Whether [offset] falls within `[start, end]`. */
    fun contains(offset: Int): Boolean = offset in start..end

    companion object {
        /**
         * Start and end pass through unchanged, so both offsets count as inside the span.
         */
        fun fromApi(span: SourceSpan): Span = Span(span.start(), span.end())

        /** The node's UTF-8 start byte and (exclusive) end byte. */
        fun fromNode(node: SyntaxNode): Span = Span(node.startByte, node.endByte)

        fun SyntaxNode.toSpan(): Span = fromNode(this)
    }
}
