/*
 * Holds one projected column's name, its display name and its source span.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span

data class SqlProjectedColumn(
  val name: String,
  val displayName: String,
  val span: Span,
)
