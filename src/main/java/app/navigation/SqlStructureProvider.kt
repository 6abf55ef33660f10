/*
 * Answers caret navigation requests for `.sql` files by building a workspace SQL index on each
 * call, locating the construct under the caret, and turning the result into hits or a readable
 * message. `analyze` jumps from a reference to what it names, while `analyzeFallback` lists the
 * places that use it. Both share the same dispatch on the `SqlAt` variant and differ only for
 * references, where `resolveRef` finds targets and `usagesOfRef` finds uses. For unqualified table
 * names, a CTE visible in the same statement takes priority over catalogue tables and views, and
 * `referencesTo` applies the same rule when counting usages. The hit builders at the end turn
 * spans into `StructureHit`s through each file's source.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.sql.SqlAlias
import com.altatix.navigation.structure.sql.SqlAt
import com.altatix.navigation.structure.sql.SqlColumn
import com.altatix.navigation.structure.sql.SqlCte
import com.altatix.navigation.structure.sql.SqlDecl
import com.altatix.navigation.structure.sql.SqlKey
import com.altatix.navigation.structure.sql.SqlParam
import com.altatix.navigation.structure.sql.SqlRef
import java.nio.file.Path

/**
 * Holds no mutable state; every request builds its own `SqlProjectIndex`, so no results are
 * carried from one call to the next.
 */
class SqlStructureProvider : StructureProvider {

    override val title = "SQL"

    /**
     * Matches on the extension only, ignoring case, so `Schema.SQL` is accepted; `root` plays no
     * part in the decision.
     */
    override fun handlesFile(root: Path, file: Path): Boolean =
        file.fileName.toString().endsWith(".sql", ignoreCase = true)

    override fun analyze(input: StructureInput): StructureAnswer {
        val index = SqlProjectIndex(input.sourcePath, input.targetPath, input.pathIndex)
        // A target file missing from the index and a caret over nothing recognisable both return
        // the same generic hint, so callers cannot tell the two cases apart.
        val file = index.findIndex(input.targetPath) ?: return StructureAnswer.withMessage(MESSAGE)
        val at = file.findAt(input.offset) ?: return StructureAnswer.withMessage(MESSAGE)
        // The `when` is used as an expression with no `else`, so the compiler requires every
        // `SqlAt` variant to be handled; a new variant must be added here and in
        // `analyzeFallback`.
        return when (at) {
            is SqlAt.Reference -> resolveRef(index, file, at.ref)
            is SqlAt.Declaration -> declarationAnswer(index, at.decl)
            is SqlAt.ColumnDecl ->
                columnReferences(index, at.column.owner, at.column.name, at.column.displayName)
            is SqlAt.CteDecl -> cteReferences(file, at.cte)
            is SqlAt.AliasDecl -> aliasReferences(file, at.alias, at.statementSpan)
            is SqlAt.ParamDecl -> paramReferences(file, at.param, at.statementSpan)
        }
    }

    /**
     * Identical to `analyze` except for references, which list usages instead of jumping to
     * targets; declarations already answer with usages in both entry points.
     */
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val index = SqlProjectIndex(input.sourcePath, input.targetPath, input.pathIndex)
        val file = index.findIndex(input.targetPath) ?: return StructureAnswer.withMessage(MESSAGE)
        val at = file.findAt(input.offset) ?: return StructureAnswer.withMessage(MESSAGE)
        return when (at) {
            is SqlAt.Reference -> usagesOfRef(index, file, at.ref)
            is SqlAt.Declaration -> declarationAnswer(index, at.decl)
            is SqlAt.ColumnDecl ->
                columnReferences(index, at.column.owner, at.column.name, at.column.displayName)
            is SqlAt.CteDecl -> cteReferences(file, at.cte)
            is SqlAt.AliasDecl -> aliasReferences(file, at.alias, at.statementSpan)
            is SqlAt.ParamDecl -> paramReferences(file, at.param, at.statementSpan)
        }
    }

    // ---- Resolve the token at the caret -------------------------------

    private fun resolveRef(index: SqlProjectIndex, file: SqlFileIndex, ref: SqlRef): StructureAnswer =
        when (ref.kind) {
            // A table-or-CTE reference is checked against the statement's CTEs first, so an
            // unqualified name that matches a CTE never reaches the catalogue.
            SqlRef.Kind.TABLE_OR_CTE -> {
                // Only unqualified names can be CTEs; `sales.orders` skips this lookup even when a
                // CTE named `orders` exists.
                val cte = if (ref.key.schema == null) {
                    // When several visible CTEs share the name, the first one returned by
                    // `findCtes` wins.
                    file.findCtes(ref.statementSpan).firstOrNull { it.name == ref.key.name }
                } else {
                    null
                }
                if (cte != null) {
                    StructureAnswer(
                        listOf(file.source.toHit(file.file, cte.span, "cte", "CTE ${cte.displayName}")),
                    )
                } else {
                    // If no CTE matches, tables and views (`declaredKinds`) across the whole
                    // workspace are searched, and every matching declaration becomes a hit.
                    val decls = index.findDecls(ref.key, declaredKinds)
                    if (decls.isEmpty()) {
                        StructureAnswer.withMessage(
                            "No table, view or CTE named “${ref.key.display()}” was found in this " +
                                "workspace's .sql files.",
                        )
                    } else {
                        // `mapNotNull` drops declarations whose file has no index, so this can
                        // produce an answer with no hits instead of the "not found" message.
                        StructureAnswer(decls.mapNotNull { declarationHit(index, it) })
                    }
                }
            }
            // Only declarations of kind FUNCTION are considered; the message wording covers names
            // that match none.
            SqlRef.Kind.FUNCTION -> {
                val decls = index.findDecls(ref.key, setOf(SqlDecl.Kind.FUNCTION))
                if (decls.isEmpty()) {
                    StructureAnswer.withMessage(
                        "No SQL function named “${ref.key.display()}” is declared in this " +
                            "workspace's .sql files (it may be built-in).",
                    )
                } else {
                    StructureAnswer(decls.mapNotNull { declarationHit(index, it) })
                }
            }
            SqlRef.Kind.TYPE -> {
                val decls = index.findDecls(ref.key, setOf(SqlDecl.Kind.TYPE))
                if (decls.isEmpty()) {
                    StructureAnswer.withMessage(
                        "No custom SQL type named “${ref.key.display()}” was found in this " +
                            "workspace's .sql files.",
                    )
                } else {
                    StructureAnswer(decls.mapNotNull { declarationHit(index, it) })
                }
            }
            SqlRef.Kind.ALIAS -> {
                // Aliases are looked up only in the scopes of the reference's own statement, and
                // the first relation whose alias name matches is used.
                val alias = file.findScopes(ref.statementSpan)
                    .flatMap { it.relations }
                    .mapNotNull { it.alias }
                    .firstOrNull { it.alias == ref.key.name }
                if (alias != null) {
                    StructureAnswer(
                        listOf(
                            file.source.toHit(
                                file.file, alias.span, "alias",
                                "alias for ${alias.target.display()}",
                            ),
                        ),
                    )
                } else {
                    StructureAnswer.withMessage("No alias “${ref.key.name}” was found in this statement.")
                }
            }
            SqlRef.Kind.PARAM -> {
                // Parameters come from the scopes enclosing the reference's statement; the first
                // with a matching name is used.
                val param = file.findScopes(ref.statementSpan)
                    .flatMap { it.params }
                    .firstOrNull { it.name == ref.key.name }
                if (param != null) {
                    StructureAnswer(
                        listOf(
                            file.source.toHit(file.file, param.span, "parameter", param.typeSummary),
                        ),
                    )
                } else {
                    StructureAnswer.withMessage("No parameter “${ref.key.name}” was found in this function.")
                }
            }
            // Column references need owner handling, so they go to a separate routine.
            SqlRef.Kind.COLUMN -> resolveColumn(index, file, ref)
        }

    /** A column reference: resolve through a CTE owner, else through the catalogue. */
    private fun resolveColumn(index: SqlProjectIndex, file: SqlFileIndex, ref: SqlRef): StructureAnswer {
        // A CTE owner resolves to a column that CTE selects (unqualified owners only).
        val ctes = file.findCtes(ref.statementSpan)
        // For `c.total` where `c` is an unqualified owner naming a CTE in scope, this finds that
        // CTE's `total` column. Owners that are schema-qualified or match no CTE drop out, as do
        // CTEs without that column.
        val cteHits = ref.owners
            .filter { it.schema == null }
            .mapNotNull { owner -> ctes.firstOrNull { it.name == owner.name } }
            .mapNotNull { cte ->
                cte.columns
                    .firstOrNull { it.name == ref.key.name }
                    ?.let { column ->
                        file.source.toHit(
                            file.file, column.span, "column",
                            "column in CTE ${cte.displayName}", "CTE ${cte.displayName}",
                        )
                    }
            }
        // Any CTE hit ends the search, so a same-named catalogue column is never listed alongside
        // it.
        if (cteHits.isNotEmpty()) return StructureAnswer(cteHits)

        // Otherwise the workspace catalogue is searched by the owners and the column name; with no
        // owners, what matches is up to `findColumns`.
        val columns = index.findColumns(ref.owners, ref.key.name)
        if (columns.isNotEmpty()) {
            return StructureAnswer(columns.mapNotNull { columnHit(index, it) })
        }
        // With owners `users` and `u`, this produces " on users, u"; with no owners, the message
        // omits the owner clause.
        val onTable = if (ref.owners.isNotEmpty()) {
            " on ${ref.owners.joinToString(", ") { it.display() }}"
        } else {
            ""
        }
        return StructureAnswer.withMessage(
            "No column named “${ref.key.name}”$onTable was found in this workspace's .sql files.",
        )
    }

    // ---- Usages of the token at the caret ------------------------------

    private fun usagesOfRef(index: SqlProjectIndex, file: SqlFileIndex, ref: SqlRef): StructureAnswer =
        when (ref.kind) {
                    // This mirrors the CTE-first rule in `resolveRef`, so usages of a shadowing
                    // CTE stay within its statement rather than spreading across the workspace.
                    SqlRef.Kind.TABLE_OR_CTE -> {
                        val cte = if (ref.key.schema == null) {
                            file.findCtes(ref.statementSpan).firstOrNull { it.name == ref.key.name }
                        } else {
                            null
                        }
                        if (cte != null) {
                            cteReferences(file, cte)
                        } else {
                            // With no CTE in scope, the search covers every file, using the key's
                            // display form as the label.
                            referencesTo(index, ref.key, SqlRef.Kind.TABLE_OR_CTE, ref.key.display())
                        }
                    }
            SqlRef.Kind.FUNCTION -> referencesTo(index, ref.key, SqlRef.Kind.FUNCTION, ref.key.display())
            SqlRef.Kind.TYPE -> referencesTo(index, ref.key, SqlRef.Kind.TYPE, ref.key.display())
            SqlRef.Kind.COLUMN -> {
                // Searches by the first qualifying owner (`users.id`); without an owner there is nothing to search.
                val owner = ref.owners.firstOrNull()
                // The bare column name is passed as the label, and the message reads `owner.name`;
                // any owners after the first are ignored.
                if (owner != null) columnReferences(index, owner, ref.key.name, ref.key.name)
                else StructureAnswer.withMessage("No usages of column “${ref.key.name}” found.")
            }
            SqlRef.Kind.ALIAS -> {
                // The alias lookup is the same as in `resolveRef`; usages are then limited to the
                // reference's statement span.
                val alias = file.findScopes(ref.statementSpan)
                    .flatMap { it.relations }
                    .mapNotNull { it.alias }
                    .firstOrNull { it.alias == ref.key.name }
                if (alias != null) {
                    aliasReferences(file, alias, ref.statementSpan)
                } else {
                    StructureAnswer.withMessage("No usages of alias “${ref.key.name}”.")
                }
            }
            SqlRef.Kind.PARAM -> {
                // Parameter usages are limited to the span of the reference's statement, like
                // aliases.
                val param = file.findScopes(ref.statementSpan)
                    .flatMap { it.params }
                    .firstOrNull { it.name == ref.key.name }
                if (param != null) {
                    paramReferences(file, param, ref.statementSpan)
                } else {
                    StructureAnswer.withMessage("No usages of parameter “${ref.key.name}”.")
                }
            }
        }

    /** Right on a declaration's name: list where the table/view/function/type is used. */
    private fun declarationAnswer(index: SqlProjectIndex, decl: SqlDecl): StructureAnswer =
        when (decl.kind) {
            // Tables and views share the TABLE_OR_CTE reference kind, so both search the same set
            // of references.
            SqlDecl.Kind.TABLE, SqlDecl.Kind.VIEW ->
                referencesTo(index, decl.key, SqlRef.Kind.TABLE_OR_CTE, decl.displayName)
            SqlDecl.Kind.FUNCTION ->
                referencesTo(index, decl.key, SqlRef.Kind.FUNCTION, decl.displayName)
            SqlDecl.Kind.TYPE ->
                referencesTo(index, decl.key, SqlRef.Kind.TYPE, decl.displayName)
            SqlDecl.Kind.INDEX ->
                // An index isn't referenced from SQL — nothing more to navigate to than its own declaration.
                StructureAnswer.withMessage("Index “${decl.displayName}” is declared here.")
        }

    private fun referencesTo(
        index: SqlProjectIndex,
        key: SqlKey,
        kind: SqlRef.Kind,
        label: String,
    ): StructureAnswer {
        // Scans every indexed file's references; cost grows with the total number of references in
        // the workspace.
        val hits = index.indexes.flatMap { file ->
            file.refs
                .filter { it.kind == kind && it.key.matches(key) }
                // A qualified table always targets the base table; an unqualified name only counts
                // when no CTE in scope shadows it (mirrors how resolution prefers CTEs).
                .filter { ref ->
                    kind != SqlRef.Kind.TABLE_OR_CTE || ref.key.schema != null ||
                        file.findCtes(ref.statementSpan).none { it.name == ref.key.name }
                }
                .map { refHit(file, it) }
        }
        // An empty result becomes a message naming the label, for example the declaration's
        // display name.
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No SQL references to “$label” were found in this workspace.")
        } else {
            StructureAnswer(hits)
        }
    }

    private fun columnReferences(
        index: SqlProjectIndex,
        key: SqlKey,
        name: String,
        label: String,
    ): StructureAnswer {
        // A column reference counts when its name is exactly `name` and any of its owners
        // `matches` the key; references with no owners never qualify.
        val hits = index.indexes.flatMap { file ->
            file.refs
                .filter { it.kind == SqlRef.Kind.COLUMN && it.key.name == name }
                .filter { ref -> ref.owners.any { it.matches(key) } }
                .map { refHit(file, it) }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage(
                "No SQL references to column “${key.display()}.$label” were found in this workspace.",
            )
        } else {
            StructureAnswer(hits)
        }
    }

    private fun cteReferences(file: SqlFileIndex, cte: SqlCte): StructureAnswer {
        val hits = file.refs
            .filter {
                // The reference must be unqualified, carry the CTE's exact name, and lie wholly
                // inside the CTE's statement (bounds inclusive), so same-named CTEs in other
                // statements are not counted.
                it.kind == SqlRef.Kind.TABLE_OR_CTE && it.key.schema == null && it.key.name == cte.name &&
                    cte.statementSpan.start <= it.span.start && it.span.end <= cte.statementSpan.end
            }
            .map { refHit(file, it) }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No references to CTE “${cte.displayName}” in this statement.")
        } else {
            StructureAnswer(hits)
        }
    }

    /**
     * `span` is the statement span; only alias references fully inside it, with an exactly equal
     * name, are kept.
     */
    private fun aliasReferences(file: SqlFileIndex, alias: SqlAlias, span: Span): StructureAnswer {
        val hits = file.refs
            .filter {
                it.kind == SqlRef.Kind.ALIAS && it.key.name == alias.alias &&
                    span.start <= it.span.start && it.span.end <= span.end
            }
            .map { refHit(file, it) }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No references to alias “${alias.displayAlias}” in this statement.")
        } else {
            StructureAnswer(hits)
        }
    }

    /**
     * The same containment filter as for aliases, applied to parameter references within the
     * function's statement span.
     */
    private fun paramReferences(file: SqlFileIndex, param: SqlParam, span: Span): StructureAnswer {
        val hits = file.refs
            .filter {
                it.kind == SqlRef.Kind.PARAM && it.key.name == param.name &&
                    span.start <= it.span.start && it.span.end <= span.end
            }
            .map { refHit(file, it) }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No references to parameter “${param.displayName}” in this function.")
        } else {
            StructureAnswer(hits)
        }
    }

    // ---- Hit builders -------------------------------------------------------------

    private fun declarationHit(index: SqlProjectIndex, decl: SqlDecl): StructureHit? {
        // Returns null when the declaration's file is not indexed; callers drop such declarations
        // with `mapNotNull`.
        val file = index.findIndex(decl.file) ?: return null
        // A declaration with a note shows "name · note"; when the note is null, only the name
        // appears.
        val detail = listOfNotNull(decl.displayName, decl.note).joinToString(" · ")
        return file.source.toHit(decl.file, decl.span, decl.kind.label, detail)
    }

    private fun columnHit(index: SqlProjectIndex, column: SqlColumn): StructureHit? {
        val file = index.findIndex(column.file) ?: return null
        // For column `id` on `users` with a type summary of `integer`, this gives "users.id :
        // integer"; a null type summary leaves just "users.id".
        val detail = listOfNotNull(
            "${column.owner.display()}.${column.displayName}",
            column.typeSummary,
        ).joinToString(" : ")
        // The last argument labels where the column lives, for example the owner kind's label
        // followed by the owner name.
        return file.source.toHit(
            column.file, column.span, "column", detail,
            "${column.ownerKind.label} ${column.owner.display()}",
        )
    }

    /**
     * Write references are tagged "write" and all others "reference"; no detail text is given, and
     * the reference's container is passed as context.
     */
    private fun refHit(file: SqlFileIndex, ref: SqlRef): StructureHit =
        file.source.toHit(
            file.file, ref.span,
            if (ref.write) "write" else "reference",
            null,
            ref.container,
        )

    /**
     * Shared constants: the caret hint used whenever nothing can be located, and the declaration
     * kinds a table-or-CTE reference can resolve to.
     */
    private companion object {
        const val MESSAGE =
            "Put the caret on a SQL table, view, CTE, column, alias, function or type name."

        // Declaration kinds a table-or-CTE reference can resolve to.
        val declaredKinds = setOf(SqlDecl.Kind.TABLE, SqlDecl.Kind.VIEW)
    }
}
