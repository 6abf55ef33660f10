/*
 * Records one SQL reference with its kind, file, span and key, plus optional qualifier, owner
 * keys, write flag, statement span and container.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

data class SqlRef(
  val kind: Kind,
  val file: Path,
  val span: Span,
  val key: SqlKey,
  val qualifier: String? = null,
  val owners: List<SqlKey> = emptyList(),
  val write: Boolean = false,
  val statementSpan: Span,
  val container: String? = null,
) {
  enum class Kind {
    TABLE_OR_CTE,
    ALIAS,
    COLUMN,
    FUNCTION,
    TYPE,
    PARAM,
  }
}
