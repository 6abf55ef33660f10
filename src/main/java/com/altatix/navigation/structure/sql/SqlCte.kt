/*
 * Immutable record of a named entry with its file, its own span, a statement span and its
 * projected columns.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

data class SqlCte(
    val name: String,
    val displayName: String,
    val file: Path,
    val span: Span,
    val statementSpan: Span,
    val columns: List<SqlProjectedColumn>,
)
