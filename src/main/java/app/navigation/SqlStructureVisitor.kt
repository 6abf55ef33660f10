/*
 * Reads each top-level statement of a parsed SQL tree once and collects declarations, columns,
 * CTEs, per-statement scopes and references into lists, which buildResult hands to a SqlFileIndex.
 * For each statement, statement() resets the per-statement state and gathers every relation with
 * relation() before visiting, so query blocks know their owners and aliases before any column is
 * met. visit and visitChildren then recurse with an owners list. A non-null list fixes the owners
 * of unqualified columns, while null sends them to the enclosing block through blockOwners or
 * targetOwners. Every reference goes through ref(), which stamps it with the statement span and a
 * container label.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.sql.SqlAlias
import com.altatix.navigation.structure.sql.SqlColumn
import com.altatix.navigation.structure.sql.SqlCte
import com.altatix.navigation.structure.sql.SqlDecl
import com.altatix.navigation.structure.sql.SqlKey
import com.altatix.navigation.structure.sql.SqlParam
import com.altatix.navigation.structure.sql.SqlProjectedColumn
import com.altatix.navigation.structure.sql.SqlRef
import com.altatix.navigation.structure.sql.SqlRelation
import com.altatix.navigation.structure.sql.SqlStatementScope
import java.nio.file.Path

/**
 * Reads one file's sql tree (tree-sitter-sql) into a [SqlFileIndex]: declarations, columns, CTEs, one
 * scope per top-level statement, and references with their column owners. Spans cover only names.
 */
class SqlStructureVisitor(
    private val path: Path,
    private val source: SpanLocator,
    private val tree: SyntaxTree,
) {
    /**
     * These lists grow across all statements of the file and are passed to SqlFileIndex once every
     * statement is read.
     */
    private val decls = ArrayList<SqlDecl>()
    private val columns = ArrayList<SqlColumn>()
    private val ctes = ArrayList<SqlCte>()
    private val scopes = ArrayList<SqlStatementScope>()
    private val refs = ArrayList<SqlRef>()

    /** A query block's relations (owners of its unqualified columns) and its INSERT/UPDATE/DELETE table. */
    private class Block(val relations: MutableList<SqlRelation> = ArrayList(), var target: SqlKey? = null)

    // The top-level statement being read.
    private var top: SyntaxNode? = null
    /**
     * statementSpan, container, params and blocks describe only the current statement; statement()
     * overwrites them before visiting, and ref(), cte() and field() read them.
     */
    private var statementSpan = Span(0, 0)
    private var container: String? = null
    private var params: List<SqlParam> = emptyList()
    /**
     * Keyed by the statement or subquery node that blockOf returns; SyntaxNode does not override
     * equals, so lookups rely on the same node being the same object within one parse.
     */
    private val blocks = HashMap<SyntaxNode, Block>()

    /** Null when anything goes wrong, so a file the visitor cannot read is just not indexed. */
    fun buildResult(): SqlFileIndex? = runCatching {
        // Top-level comments and marginalia are skipped; every other named child is read as a
        // statement.
        for (statement in tree.root.namedChildren()) {
            if (statement.type != "comment" && statement.type != "marginalia") statement(statement)
        }
        SqlFileIndex(path, source, decls, columns, ctes, scopes, refs)
    }.getOrNull()

    private fun statement(node: SyntaxNode) {
        top = node
        statementSpan = span(node)
        container = containerOf(node)
        // Cleared so that a relation of an earlier statement never owns this statement's columns.
        blocks.clear()
        // Only a CREATE FUNCTION statement gets params; for any other statement the list is empty,
        // so field() never reports a PARAM there.
        params = node.childOfKind("create_function")?.childOfKind("function_arguments")
            ?.namedChildren().orEmpty().mapNotNull(::param)
        // Relations first: aliases are used before they are declared.
        val relations = node.walk().mapNotNull(::relation).toList()
        // Marks where this statement's CTEs start in the shared list; with two CTEs from earlier
        // statements and one WITH entry here, the scope gets subList(2, 3).
        val firstCte = ctes.size
        visit(node, null)
        scopes += SqlStatementScope(statementSpan, ctes.subList(firstCte, ctes.size).toList(), relations, params)
    }

    /** The relation [node] brings into its query block, if it is a FROM/JOIN item or a DML target. */
    private fun relation(node: SyntaxNode): SqlRelation? {
        val parent = node.parent ?: return null
        // A FROM/JOIN relation yields its object_reference, invocation or subquery plus its alias
        // field; a bare object_reference counts only directly under insert or as the table of a
        // DELETE's from.
        val (targetNode, aliasNode) = when {
            node.type == "relation" -> (node.childOfKind("object_reference") ?: node.childOfKind("invocation")
                ?: node.childOfKind("subquery") ?: return null) to node.field("alias")
            node.type == "object_reference" && (parent.type == "insert" || isDeleteFrom(parent)) -> node to null
            else -> return null
        }
        // A table function is keyed by the name it invokes; a subquery has no name of its own, so
        // it is keyed by its alias, and an unaliased subquery gives no relation.
        val target = when (targetNode.type) {
            "object_reference" -> key(targetNode)
            "invocation" -> key(targetNode.childOfKind("object_reference") ?: return null)
            else -> SqlKey(null, norm(aliasNode ?: return null))
        }
        val alias = aliasNode?.let { SqlAlias(norm(it), text(it), target, span(it), span(targetNode)) }
        val relation = SqlRelation(target, alias)
        val block = blocks.getOrPut(blockOf(node)) { Block() }
        // An INSERT target is no owner of the columns its SELECT reads.
        if (parent.type != "insert") block.relations += relation
        // The DML table of the block: the INSERT or DELETE object_reference, or a relation
        // directly under update; targetOwners reads it for SET, RETURNING and INSERT column lists.
        if (node.type == "object_reference" || parent.type == "update") block.target = target
        return relation
    }

    /**
     * owners non-null means the caller fixed the owners of unqualified columns; null means they
     * come from the enclosing query block.
     */
    private fun visit(node: SyntaxNode, owners: List<SqlKey>?) {
        when (node.type) {
            "create_table", "create_view", "create_materialized_view", "create_type" -> create(node)
            "create_function" -> {
                val name = node.childOfKind("object_reference") ?: return visitChildren(node, null)
                decls += SqlDecl(SqlDecl.Kind.FUNCTION, key(name), text(name), path, span(name), functionNote(node))
                // Skipping the name keeps the declared function from being reported again as a
                // reference.
                visitChildren(node, null, skip = name)
            }
            "create_index" -> {
                val table = node.childOfKind("object_reference")
                // An index is declared only when the node has a column field; its note names the
                // table, e.g. "on users".
                node.field("column")?.let {
                    decls += SqlDecl(SqlDecl.Kind.INDEX, SqlKey(null, norm(it)), text(it), path, span(it),
                        table?.let { t -> "on ${text(t)}" })
                }
                visitChildren(node, table?.let { listOf(key(it)) })
            }
            "alter_table" -> {
                // An ALTER TABLE without a table name is still visited, with no fixed owners.
                val table = node.childOfKind("object_reference")?.let(::key) ?: return visitChildren(node, null)
                for (child in node.namedChildren()) {
                    if (child.type == "add_column") {
                        child.childOfKind("column_definition")?.let { columnDecl(it, table, SqlDecl.Kind.TABLE) }
                    }
                    if (child.type == "rename_column") {
                        // A renamed column's old name is recorded as a write owned by the altered
                        // table.
                        child.field("old_name")?.let { ref(SqlRef.Kind.COLUMN, it, owners = listOf(table), write = true) }
                    }
                }
                visitChildren(node, listOf(table))
            }
            "cte" -> cte(node)
            "column_definition" -> visitChildren(node, owners, skip = node.field("name"))
            "field" -> field(node, owners, write = false)
            "all_fields" -> node.childOfKind("object_reference")?.let(::qualifier)
            "column" -> {
                // When no name is found the column and its children are left unread.
                val name = node.field("name") ?: node.namedChildren().firstOrNull()?.takeIf(::isIdentifier) ?: return
                // A column whose grandparent is insert sits in the INSERT column list, so it
                // belongs to the target table and counts as a write.
                val insert = node.parent?.parent?.type == "insert"
                val columnOwners = if (insert) targetOwners(node) else owners ?: blockOwners(node)
                ref(SqlRef.Kind.COLUMN, name, owners = columnOwners, write = insert)
            }
            "assignment" -> {
                val left = node.field("left")
                // For SET a = b, the left side is a write owned by the DML target; the right side
                // keeps the current owners.
                if (left?.type == "field") field(left, targetOwners(node), write = true)
                visitChildren(node, owners, skip = left)
            }
            "literal" -> if (isIdentifier(node)) ref(SqlRef.Kind.COLUMN, node, owners = owners ?: blockOwners(node))
            "returning" -> visitChildren(node, targetOwners(node))
            "statement", "subquery" -> visitChildren(node, null)
            else -> visitChildren(node, owners)
        }
    }

    private fun visitChildren(node: SyntaxNode, owners: List<SqlKey>?, skip: SyntaxNode? = null) {
        // objectReference decides a name's kind from the keyword sibling just before it, so the
        // previous child's type is carried along.
        var previous: String? = null
        // Once set after REFERENCES, it stays set for the remaining children, so each later bare
        // identifier without a field is read as one of that table's columns.
        var referenced: SqlKey? = null
        for (child in node.namedChildren()) {
            when {
                child === skip -> {}
                child.type == "object_reference" -> {
                    objectReference(child, node, previous)
                    if (previous == "keyword_references") referenced = key(child)
                }
                // REFERENCES t (a, b): the columns follow the table as bare identifiers.
                child.type == "identifier" && child.fieldName() == null && referenced != null ->
                    ref(SqlRef.Kind.COLUMN, child, owners = listOf(referenced))
                else -> visit(child, owners)
            }
            previous = child.type
        }
    }

    /** A table, function or type named by an object_reference that is no declaration's name. */
    private fun objectReference(node: SyntaxNode, parent: SyntaxNode, previous: String?) {
        // Names in a declaration's own position fall to the else branch and are not recorded.
        val kind = when {
            node.fieldName() == "custom_type" -> SqlRef.Kind.TYPE
            parent.type == "invocation" || (parent.type == "create_trigger" && previous == "keyword_function") ->
                SqlRef.Kind.FUNCTION
            parent.type in tableParents || previous == "keyword_references" || isDeleteFrom(parent) ||
                (previous == "keyword_on" && (parent.type == "create_index" || parent.type == "create_trigger")) ->
                SqlRef.Kind.TABLE_OR_CTE
            else -> return
        }
        // Only table uses can be writes: an INSERT target, a DELETE's from, or a relation directly
        // under update.
        val write = kind == SqlRef.Kind.TABLE_OR_CTE &&
            (parent.type == "insert" || parent.type == "from" || parent.parent?.type == "update")
        ref(kind, node, key(node), write = write)
    }

    private fun field(node: SyntaxNode, owners: List<SqlKey>?, write: Boolean) {
        val name = node.field("name") ?: node.field("column") ?: return visitChildren(node, owners)
        val qualifier = node.childOfKind("object_reference")
        when {
            qualifier != null -> {
                val owner = qualifier(qualifier)
                ref(SqlRef.Kind.COLUMN, name, qualifier = norm(qualifier), owners = listOf(owner), write = write)
            }
            // A bare name matching a function parameter is a PARAM only inside function_body;
            // elsewhere the same name is read as a column.
            params.any { it.name == norm(name) } && node.ancestors().any { it.type == "function_body" } ->
                ref(SqlRef.Kind.PARAM, name)
            else -> ref(SqlRef.Kind.COLUMN, name, owners = owners ?: blockOwners(node), write = write)
        }
    }

    /** Records a column qualifier as an alias use, else as a table use, and gives the owning table. */
    private fun qualifier(node: SyntaxNode): SqlKey {
        val key = key(node)
        // A schema-qualified name is never an alias; the search goes from the innermost block
        // outward, so an inner alias shadows an outer one of the same name.
        val alias = if (key.schema != null) null else node.ancestors().mapNotNull { blocks[it] }
            .flatMap { it.relations }.mapNotNull { it.alias }.firstOrNull { it.alias == key.name }
        if (alias == null) {
            ref(SqlRef.Kind.TABLE_OR_CTE, node, key)
            return key
        }
        // With FROM users u, the qualifier in u.id is recorded as an alias use and users is
        // returned as the column's owner.
        ref(SqlRef.Kind.ALIAS, node.field("name") ?: node, SqlKey(null, key.name))
        return alias.target
    }

    private fun create(node: SyntaxNode) {
        val name = node.childOfKind("object_reference") ?: return visitChildren(node, null)
        val key = key(name)
        val kind = when (node.type) {
            "create_table" -> SqlDecl.Kind.TABLE
            "create_type" -> SqlDecl.Kind.TYPE
            else -> SqlDecl.Kind.VIEW
        }
        val definitions = node.childOfKind("column_definitions")
        // Materialized views are noted as such; types are noted enum or composite; tables and
        // plain views get no note.
        val note = when {
            node.type == "create_materialized_view" -> "materialized"
            kind != SqlDecl.Kind.TYPE -> null
            node.childOfKind("enum_elements") != null -> "enum"
            definitions != null -> "composite"
            else -> null
        }
        decls += SqlDecl(kind, key, text(name), path, span(name), note)
        definitions?.namedChildren()?.filter { it.type == "column_definition" }?.forEach { columnDecl(it, key, kind) }
        // A view's own column list, else the names its query projects.
        val listed = node.namedChildren().filter { it.type == "identifier" && it.fieldName() == null }
        // Identifiers listed after a view's name win; with none, the projections of its
        // create_query select are used, and a table without either gets none here.
        for (column in listed.ifEmpty { projections(node.childOfKind("create_query")?.childOfKind("select")) }) {
            columns += SqlColumn(key, kind, norm(column), text(column), null, path, span(column))
        }
        for (child in node.namedChildren()) {
            // Only the column_definitions child gets the created object as owner; other children
            // resolve columns from their blocks.
            if (child !== name) visit(child, if (child === definitions) listOf(key) else null)
        }
    }

    private fun columnDecl(definition: SyntaxNode, owner: SqlKey, kind: SqlDecl.Kind) {
        val name = definition.field("name")?.takeIf(::isIdentifier) ?: return
        val types = definition.children.filter { it.fieldName() == "type" || it.fieldName() == "custom_type" }
        // Slices the source from the first type child to the last, so a multi-token type keeps its
        // own spelling.
        val summary = if (types.isEmpty()) null else tree.slice(types.first().startByte, types.last().endByte)
        columns += SqlColumn(owner, kind, norm(name), text(name), summary, path, span(name))
    }

    private fun cte(node: SyntaxNode) {
        val name = node.childOfKind("identifier") ?: return visitChildren(node, null)
        val body = node.childOfKind("statement")
        val listed = node.children.filter { it.fieldName() == "argument" }
        // An explicit column list wins; otherwise the body's select, or the first select of a set
        // operation, is used, so WITH t AS (SELECT a, b AS c FROM x) projects a and c.
        val projected = listed.ifEmpty {
            projections(body?.childOfKind("select") ?: body?.childOfKind("set_operation")?.childOfKind("select"))
        }
        ctes += SqlCte(norm(name), text(name), path, span(name), statementSpan,
            projected.map { SqlProjectedColumn(norm(it), text(it), span(it)) })
        visitChildren(node, null)
    }

    /** The names a select list gives its columns: each alias, else the name of a plain column. */
    private fun projections(select: SyntaxNode?): List<SyntaxNode> =
        select?.childOfKind("select_expression")?.namedChildren().orEmpty().filter { it.type == "term" }.mapNotNull {
            // An expression that is neither aliased nor a plain field projects no name, so
            // count(*) without an alias gives nothing.
            it.field("alias") ?: it.field("value")?.takeIf { value -> value.type == "field" }?.field("name")
        }

    private fun param(argument: SyntaxNode): SqlParam? {
        val name = argument.childOfKind("identifier") ?: return null
        // The type is every node after the name up to DEFAULT, so a default value stays out of the
        // summary.
        val type = argument.namedChildren().dropWhile { it !== name }.drop(1).takeWhile { it.type != "keyword_default" }
        val summary = if (type.isEmpty()) null else tree.slice(type.first().startByte, type.last().endByte)
        return SqlParam(norm(name), text(name), summary, span(name))
    }

    private fun functionNote(node: SyntaxNode): String? {
        val arguments = node.childOfKind("function_arguments")?.let { SnippetUtils.summarize(text(it)) }
        val children = node.namedChildren()
        val returns = children.indexOfFirst { it.type == "keyword_returns" }
        // When there is no RETURNS, returns is -1 and this scans the whole list, but the check
        // below then discards the result.
        val type = children.drop(returns + 1).firstOrNull { it.type != "keyword_setof" && it.type != "keyword_table" }
        val result = if (returns < 0 || type == null) null
        else "returns " + tree.slice(children[returns + 1].startByte, type.endByte)
        return listOfNotNull(arguments, result).joinToString(" ").ifEmpty { null }
    }

    private fun containerOf(statement: SyntaxNode): String? {
        // WITH and its CTEs are skipped, so WITH ... INSERT INTO orders is labelled by the insert.
        val main = statement.namedChildren().firstOrNull { it.type != "keyword_with" && it.type != "cte" } ?: return null
        val name = main.childOfKind("object_reference") ?: main.childOfKind("relation")?.childOfKind("object_reference")
            ?: statement.childOfKind("from")?.childOfKind("object_reference")?.takeIf { main.type == "delete" }
        // With no label entry, the node type with spaces stands in, followed by the name when
        // found, e.g. "insert into orders".
        return listOfNotNull(labels[main.type] ?: main.type.replace('_', ' '), name?.let(::text)).joinToString(" ")
    }

    private fun ref(
        kind: SqlRef.Kind,
        node: SyntaxNode,
        key: SqlKey = SqlKey(null, norm(node)),
        qualifier: String? = null,
        owners: List<SqlKey> = emptyList(),
        write: Boolean = false,
    ) {
        // A reference inside a CTE is labelled by the nearest CTE's name instead of the statement
        // container.
        val cte = node.ancestors().firstOrNull { it.type == "cte" }?.childOfKind("identifier")
        refs += SqlRef(kind, path, span(node), key, qualifier, owners, write, statementSpan,
            cte?.let { "CTE ${text(it)}" } ?: container)
    }

    /** The innermost query block around [node]: a statement or a subquery. */
    private fun blockOf(node: SyntaxNode): SyntaxNode =
        node.ancestors().firstOrNull { it.type == "statement" || it.type == "subquery" } ?: top ?: node

    private fun blockOwners(node: SyntaxNode): List<SqlKey> =
        blocks[blockOf(node)]?.relations?.map { it.target }.orEmpty()

    /**
     * The DML target when the block has one, else every relation of the block.
     */
    private fun targetOwners(node: SyntaxNode): List<SqlKey> =
        blocks[blockOf(node)]?.target?.let { listOf(it) } ?: blockOwners(node)

    /** DELETE FROM t: the grammar puts `from` right after a `delete` sibling. */
    private fun isDeleteFrom(node: SyntaxNode): Boolean {
        if (node.type != "from") return false
        val siblings = node.parent?.namedChildren() ?: return false
        // The from node counts only when the named sibling just before it is a delete.
        return siblings.getOrNull(siblings.indexOf(node) - 1)?.type == "delete"
    }

    /** An identifier, or a double-quoted name the grammar reads as a literal. */
    private fun isIdentifier(node: SyntaxNode) =
        node.type == "identifier" || (node.type == "literal" && text(node).startsWith("\""))

    /**
     * Without a name field the whole node is taken as the name, with no schema.
     */
    private fun key(reference: SyntaxNode) =
        SqlKey(reference.field("schema")?.let(::norm), norm(reference.field("name") ?: reference))

    /**
     * norm keys on the normalized raw text, while text only trims it for display.
     */
    private fun norm(node: SyntaxNode) = SqlKey.normalizeIdentifier(tree.text(node))
    private fun text(node: SyntaxNode) = tree.text(node).trim()
    private fun span(node: SyntaxNode) = Span.fromNode(node)

    private companion object {
        val tableParents = setOf("relation", "insert", "alter_table", "drop_table")
        val labels = mapOf(
            "create_table" to "table", "create_view" to "view", "create_materialized_view" to "view",
            "create_function" to "function", "create_type" to "type", "create_index" to "index on",
            "insert" to "insert into", "delete" to "delete from", "set_operation" to "select",
        )
    }
}
