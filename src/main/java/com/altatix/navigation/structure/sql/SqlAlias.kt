/*
 * Immutable record tying an alias to its target key, with both source spans.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span

data class SqlAlias(
    val alias: String,
    val displayAlias: String,
    val target: SqlKey,
    val span: Span,
    val targetSpan: Span,
)
