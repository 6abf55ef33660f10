/*
 * Holds one declared SQL object with its kind, lookup key, display name, file, span and optional
 * note.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

data class SqlDecl(
  val kind: Kind,
  val key: SqlKey,
  val displayName: String,
  val file: Path,
  val span: Span,
  val note: String? = null,
) {
  enum class Kind(
    val label: String,
  ) {
    TABLE("table"),
    VIEW("view"),
    FUNCTION("function"),
    TYPE("type"),
    INDEX("index"),
  }
}
