/*
 * Indexes GraphQL documents found by a project scan, plus one extra path, and answers lookups of
 * declarations, fields and arguments by name. The per-path index is built lazily on first use. The
 * root-type and union-member maps are derived lazily from that index. Field resolution starts at a
 * root type and follows each path segment through field return types, falling back to union
 * members. Argument resolution then filters argument declarations against the resolved fields.
 */
package app.navigation

import com.altatix.navigation.structure.graphql.GqlArgDecl
import com.altatix.navigation.structure.graphql.GqlArgSelection
import com.altatix.navigation.structure.graphql.GqlDecl
import com.altatix.navigation.structure.graphql.GqlFieldDecl
import com.altatix.navigation.structure.graphql.GqlFieldSelection
import java.nio.file.Path

internal class SchemaIndex(
    private val extraPath: Path,
    private val files: ProjectScanner
) {
    /**
     * Every file is read and parsed once, on first use of any lookup, so this instance keeps
     * serving that snapshot afterwards.
     */
    private val indexByPath: Map<Path, GqlIndex> by lazy { buildIndex() }
    private val rootTypeNames: Map<String, String> by lazy { buildRootTypeNames() }
    private val unionMembersByType: Map<String, List<String>> by lazy { buildUnionMembersByType() }

    val documents: Collection<GqlIndex>
        get() = indexByPath.values

    fun findDocument(path: Path): GqlIndex? = indexByPath[path]

    fun findDecls(name: String, kinds: Set<String>): List<GqlDecl> {
        return documents.flatMap { it.decls }.filter { it.name == name && it.kind in kinds }
    }

    /**
     * The root comes from rootType, else from rootOp mapped through rootTypeNames; with neither,
     * nothing resolves. Example: rootOp "query", path ["user"], fieldName "name" finds Query.user
     * returning User, then returns the User.name declarations.
     */
    fun resolveFields(selection: GqlFieldSelection): List<GqlFieldDecl> {
        val root = selection.rootType
            ?: selection.rootOp?.let { rootTypeNames[it] }
            ?: return emptyList()

        // Several types can be live at once when a field is declared in more than one document or
        // a union fans out; distinct stops them multiplying per segment.
        var currentTypes = listOf(root)
        selection.path.forEach { segment ->
            currentTypes = currentTypes
                .flatMap { type -> findFieldDecls(type, segment) }
                .mapNotNull { it.returnType }
                .distinct()
            // A segment with no matching field, or only fields without a return type, ends
            // resolution with no results.
            if (currentTypes.isEmpty()) return emptyList()
        }
        return currentTypes.flatMap { type -> findFieldDecls(type, selection.fieldName) }
    }

    fun resolveArgs(selection: GqlArgSelection): List<GqlArgDecl> {
        val fields = resolveFields(selection.field)
        if (fields.isEmpty()) return emptyList()
        // Arguments match on the owner type and field name pair, so same-named fields on other
        // types are excluded.
        val fieldKeys = fields.map { it.ownerType to it.name }.toSet()
        return documents.flatMap { it.argDecls }.filter { argDecl ->
            (argDecl.ownerType to argDecl.fieldName) in fieldKeys && argDecl.name == selection.argName
        }
    }

    private fun findFieldDecls(ownerType: String, name: String): List<GqlFieldDecl> {
        val direct = documents
            .flatMap { it.fieldDecls }
            .filter { it.ownerType == ownerType && it.name == name }
        // Union members are searched only when the type itself declares no such field.
        if (direct.isNotEmpty()) return direct

        // Example: for union Result = A | B with no Result.x, a lookup of x returns the A.x and
        // B.x declarations.
        val members = unionMembersByType[ownerType].orEmpty()
        if (members.isEmpty()) return emptyList()

        return members.flatMap { member ->
            documents
                .flatMap { it.fieldDecls }
                .filter { it.ownerType == member && it.name == name }
        }
    }

    private fun buildIndex(): Map<Path, GqlIndex> {
        // The edited file is added as one path (a bare Path would add its name elements), so it is
        // indexed even where the walk skips it.
        val graphqlFiles = files.filterFiles { it.isGraphqlFile() } + listOf(extraPath)
        // Duplicates are dropped so each path is read and parsed once.
        val uniqueFiles = graphqlFiles.distinct()
        val indexByPath = LinkedHashMap<Path, GqlIndex>(uniqueFiles.size)
        uniqueFiles.forEach { path ->
            val text = files.readText(path) ?: return@forEach
            GqlIndex.load(path, text)?.let { indexByPath[path] = it }
        }
        return indexByPath
    }

    private fun buildRootTypeNames(): Map<String, String> {
        // These defaults apply unless documents declare their own roots; putAll overrides them,
        // and later documents win.
        val roots = linkedMapOf<String, String>(
            "query" to "Query",
            "mutation" to "Mutation",
            "subscription" to "Subscription"
        )
        indexByPath.values.forEach { doc -> roots.putAll(doc.rootTypes) }
        return roots
    }

    private fun buildUnionMembersByType(): Map<String, List<String>> {
        val map = mutableMapOf<String, MutableList<String>>()
        indexByPath.values.forEach { doc ->
            doc.unionMembers.forEach { (union, members) ->
                map.getOrPut(union) { mutableListOf() }.addAll(members)
            }
        }
        return map
    }

    private fun String.isGraphqlFile(): Boolean {
        // The extension is compared case-insensitively; a name without a dot gives an empty
        // extension and is rejected.
        val ext = substringAfterLast('.', "").lowercase()
        return ext == "graphql" || ext == "graphqls" || ext == "gql"
    }
}
