/*
 * Bundles a SQL statement's span with its CTEs, relations and parameters.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span

data class SqlStatementScope(
    val span: Span,
    val ctes: List<SqlCte>,
    val relations: List<SqlRelation>,
    val params: List<SqlParam>,
)
