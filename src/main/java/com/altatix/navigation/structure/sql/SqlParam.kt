/*
 * Holds a SQL parameter's name, display name, optional type summary and source span.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span

data class SqlParam(
  val name: String,
  val displayName: String,
  val typeSummary: String?,
  val span: Span,
)
