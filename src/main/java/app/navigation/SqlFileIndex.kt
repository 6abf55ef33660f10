/*
 * Holds the parsed SQL structure of one file and answers position queries over it. The companion
 * create parses the text and passes the tree to SqlStructureVisitor, which builds the index; if
 * parsing fails it returns null. findAt checks declarations first, then columns, CTEs, scope
 * aliases and scope parameters, and only then falls back to references, so a declaration wins over
 * a reference covering the same offset.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.sql.SqlAt
import com.altatix.navigation.structure.sql.SqlColumn
import com.altatix.navigation.structure.sql.SqlCte
import com.altatix.navigation.structure.sql.SqlDecl
import com.altatix.navigation.structure.sql.SqlRef
import com.altatix.navigation.structure.sql.SqlStatementScope
import java.nio.file.Path

class SqlFileIndex(
    val file: Path,
    val source: SpanLocator,
    val decls: List<SqlDecl>,
    val columns: List<SqlColumn>,
    private val ctes: List<SqlCte>,
    private val scopes: List<SqlStatementScope>,
    val refs: List<SqlRef>,
) {
    fun findAt(offset: Int): SqlAt? {
        decls.firstOrNull { it.span.contains(offset) }?.let { return SqlAt.Declaration(it) }
        columns.firstOrNull { it.span.contains(offset) }?.let { return SqlAt.ColumnDecl(it) }
        ctes.firstOrNull { it.span.contains(offset) }?.let { return SqlAt.CteDecl(it) }

        scopes.forEach { scope ->
            scope.relations
                .mapNotNull { it.alias }
                .firstOrNull { it.span.contains(offset) }
                .let { alias ->
                    if (alias != null)
                        return SqlAt.AliasDecl(alias, scope.span)
                }
            scope.params
                .firstOrNull { it.span.contains(offset) }
                .let { param ->
                    if (param != null)
                        return SqlAt.ParamDecl(param, scope.span)
                }
        }

        // Among the references covering the offset, the shortest span wins: for nested spans
        // 10..30 and 15..20 at offset 17, the inner 15..20 is returned.
        return refs
            .filter { it.span.contains(offset) }
            .minByOrNull { it.span.end - it.span.start }
            ?.let { SqlAt.Reference(it) }
    }

    fun findCtes(span: Span): List<SqlCte> =
        ctes.filter { cte ->
            cte.statementSpan.start <= span.start && span.end <= cte.statementSpan.end
        }

    /**
     * Keeps only scopes whose span fully encloses the given span, sorted innermost first by
     * SpanSizeComparator.
     */
    fun findScopes(span: Span): List<SqlStatementScope> =
        scopes
            .filter { scope ->
                scope.span.start <= span.start && span.end <= scope.span.end
            }.sortedWith(SpanSizeComparator())

    companion object {
        fun create(path: Path, text: String): SqlFileIndex? {
            val tree = SnippetUtils.tryParse("sql", text) ?: return null
            return SqlStructureVisitor(path, SpanLocator(text), tree).buildResult()
        }
    }
}
