/*
 * Immutable column record giving its owner key and kind, an optional type summary, file and span.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

data class SqlColumn(
    val owner: SqlKey,
    val ownerKind: SqlDecl.Kind,
    val name: String,
    val displayName: String,
    val typeSummary: String?,
    val file: Path,
    val span: Span,
)
