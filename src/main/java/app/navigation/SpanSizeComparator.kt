/*
 * Orders statement scopes by span length (end minus start), so sorting puts the narrowest scope
 * first.
 */
package app.navigation

import com.altatix.navigation.structure.sql.SqlStatementScope

class SpanSizeComparator : Comparator<SqlStatementScope> {
    override fun compare(a: SqlStatementScope, b: SqlStatementScope): Int {
        val sizeA = a.span.end - a.span.start
        val sizeB = b.span.end - b.span.start
        return compareValues(sizeA, sizeB)
    }
}
