package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.proto.ProtoAt
import com.altatix.navigation.structure.proto.ProtoDecl
import com.altatix.navigation.structure.proto.ProtoImport
import com.altatix.navigation.structure.proto.ProtoTypeRef
import java.nio.file.Path

/**
 * A parsed `.proto` file: its package, its `import`s, every top-level and nested
 * declaration (with qualified names), and every message/enum type reference.
 */
internal class ProtoFile(
    val path: Path,
    val content: SpanLocator,
    val packageName: String?,
    val imports: List<ProtoImport>,
    val decls: List<ProtoDecl>,
    val typeRefs: List<ProtoTypeRef>,
) {
    /** What the caret is on, by AST span. */
    fun findAt(offset: Int): ProtoAt? =
        imports.firstOrNull { it.span.contains(offset) }?.let { ProtoAt.Import(it) }
            ?: decls.firstOrNull { it.span.contains(offset) }?.let { ProtoAt.Decl(it) }
            ?: typeRefs.firstOrNull { it.span.contains(offset) }?.let { ProtoAt.TypeRef(it) }

    companion object {
        /** Build an index from `.proto` text, or null if it can't be parsed. */
        fun parse(path: Path, text: String): ProtoFile? {
            val tree = SnippetUtils.tryParse("proto", text) ?: return null
            val root = tree.root
            val packageName = root.findPath("package")?.findPath("full_ident")?.let { tree.text(it)?.trim() }
            val imports = ArrayList<ProtoImport>()
            val decls = ArrayList<ProtoDecl>()
            val typeRefs = ArrayList<ProtoTypeRef>()
            collect(tree, imports, decls, path, typeRefs, packageName, root, emptyList(), null)
            return ProtoFile(path, SpanLocator(text), packageName, imports, decls, typeRefs)
        }

        /**
         * A null or empty package leaves the name unchanged. Otherwise "a.b" and "Foo" give
         * "a.b.Foo".
         */
        private fun qualify(packageName: String?, name: String) =
            if (packageName.isNullOrEmpty()) name else "$packageName.$name"

        /** Single generic walk: collect declarations, imports and type references. `parentName`
         *  is the nearest enclosing declaration's scope name, so a `message_or_enum_type` knows
         *  the scope it's resolved in (for nested names). */
        private fun collect(
            tree: SyntaxTree,
            imports: ArrayList<ProtoImport>,
            decls: ArrayList<ProtoDecl>,
            path: Path,
            typeRefs: ArrayList<ProtoTypeRef>,
            packageName: String?,
            node: SyntaxNode,
            scope: List<String>,
            parentName: String?,
        ) {
            when (node.ruleName) {
                "import" -> {
                    val pathNode = node.findChild("path") ?: node.findPath("string") ?: return
                    // This prefers the unquoted string_content span, so the import's span excludes
                    // the quotes. It falls back to unquoting the whole node. An empty path adds no
                    // import.
                    val contentNode = pathNode.findPath("string_content") ?: pathNode
                    val importPath = SnippetUtils.unquote(tree.text(contentNode)).trim()
                    if (importPath.isNotEmpty()) imports += ProtoImport(importPath, Span.fromNode(contentNode))
                    return // nothing nested to traverse
                }
                "message_or_enum_type" -> {
                    val typeName = tree.text(node).trim()
                    // The type name is stored exactly as written, dotted or not. Its enclosing
                    // scope and parentName are kept alongside it.
                    typeRefs += ProtoTypeRef(typeName, Span.fromNode(node), scope, parentName)
                    return // a ref has no nested decls
                }
                "rpc" -> {
                    // rpcScope is parentName plus the rpc name. The trimStart drops the leading
                    // dot when there is no parent, so "Greeter" and "Say" give "Greeter.Say", and
                    // a lone "Say" stays "Say".
                    val nameNode = node.findPath("rpc_name")?.findPath("identifier")
                        ?: node.findPath("rpc_name")
                    // Traverse the signature with the rpc as `parentName` so its
                    // request/response types register as references relative to it.
                    val rpcScope = nameNode?.let {
                        ((parentName ?: "") + "." + tree.text(it).trim()).trimStart('.')
                    } ?: parentName
                    if (nameNode != null) {
                        val simple = tree.text(nameNode).trim()
                        val full = if (parentName != null) "$parentName.$simple" else simple
                        decls += ProtoDecl("rpc", simple, qualify(packageName, full), full, path, Span.fromNode(nameNode))
                    }
                    for (child in node.children) {
                        // The name was already recorded as a declaration above.
                        if (child.ruleName == "rpc_name") continue
                        collect(tree, imports, decls, path, typeRefs, packageName, child, scope, rpcScope)
                    }
                    return
                }
                "enum" -> {
                    val nameNode = node.findPath("enum_name")?.findPath("identifier") ?: node.findPath("enum_name") ?: return
                    val name = tree.text(nameNode).trim()
                    // An enum's full name uses the enclosing scope, and each value nests under the
                    // enum. With package "a.b", message Outer, enum Color and value RED, the
                    // value's qualified name is "a.b.Outer.Color.RED".
                    val full = (scope + name).joinToString(".")
                    decls += ProtoDecl("enum", name, qualify(packageName, full), full, path, Span.fromNode(nameNode))
                    // Enum values are recorded as declarations, not as type refs.
                    val body = node.findPath("enum_body")?.children ?: emptyList()
                    for (child in body) {
                        if (child.ruleName != "enum_field") continue
                        val valueNode = child.findPath("identifier") ?: continue
                        val valueName = tree.text(valueNode).trim()
                        val valueFull = "$full.$valueName"
                        decls += ProtoDecl("enum_value", valueName, qualify(packageName, valueFull), valueFull, path, Span.fromNode(valueNode))
                    }
                    // Nothing inside an enum body is walked further, so no type references are
                    // ever collected from it.
                    return // values aren't type references
                }
                "message" -> {
                    val nameNode = node.findPath("message_name")?.findPath("identifier") ?: node.findPath("message_name") ?: return
                    val name = tree.text(nameNode).trim()
                    val newScope = scope + name
                    val full = newScope.joinToString(".")
                    decls += ProtoDecl("message", name, qualify(packageName, full), full, path, Span.fromNode(nameNode))
                    val body = node.findPath("message_body")?.children ?: emptyList()
                    for (child in body) {
                        // Children get the message's name appended to scope and its dotted full
                        // name as parentName. Nested messages therefore qualify as "Outer.Inner",
                        // and field types record both.
                        collect(tree, imports, decls, path, typeRefs, packageName, child, newScope, full)
                    }
                    return // body already traversed with the new scope/parent
                }
                "service" -> {
                    val nameNode = node.findPath("service_name")?.findPath("identifier") ?: node.findPath("service_name") ?: return
                    val name = tree.text(nameNode).trim()
                    decls += ProtoDecl("service", name, qualify(packageName, name), name, path, Span.fromNode(nameNode))
                    // Traverse the service body with this service as `parentName` so
                    // its `rpc`s attach to it and can be resolved relative to it.
                    for (child in node.children) {
                        if (child.ruleName == "service_name") continue
                        // Services don't extend scope. Their rpcs keep the enclosing scope and get
                        // only the service name as parentName, and the service's own full name
                        // ignores scope.
                        collect(tree, imports, decls, path, typeRefs, packageName, child, scope, name)
                    }
                    return
                }
            }
            // Any other node is passed through with scope and parentName unchanged, so fields and
            // options still reach their type references.
            for (child in node.children) collect(tree, imports, decls, path, typeRefs, packageName, child, scope, parentName)
        }
    }
}
