/*
 * Sealed set of six cases for what sits at a source position; the alias and parameter cases also
 * carry a statement span.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span

sealed interface SqlAt {
    data class Declaration(val decl: SqlDecl) : SqlAt
    data class ColumnDecl(val column: SqlColumn) : SqlAt
    data class CteDecl(val cte: SqlCte) : SqlAt
    data class AliasDecl(val alias: SqlAlias, val statementSpan: Span) : SqlAt
    data class ParamDecl(val param: SqlParam, val statementSpan: Span) : SqlAt
    data class Reference(val ref: SqlRef) : SqlAt
}
