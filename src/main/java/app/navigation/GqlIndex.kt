/*
 * Parses one GraphQL document and turns its syntax tree into flat lists of declarations,
 * references and selections, keyed by source spans, so an editor offset can be mapped back to the
 * GraphQL entity under it. `load` parses the text, then `collectDefinition` walks the whole tree
 * once, filling shared lists. When it reaches fragment or operation bodies it hands off to
 * `collectSelections`, which threads the parent type, type condition and field path down through
 * nested selection sets. The filled lists are then frozen into a `GqlIndex`, whose `findAt`
 * searches them in a fixed precedence order.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.graphql.GqlArgDecl
import com.altatix.navigation.structure.graphql.GqlArgSelection
import com.altatix.navigation.structure.graphql.GqlAt
import com.altatix.navigation.structure.graphql.GqlDecl
import com.altatix.navigation.structure.graphql.GqlFieldDecl
import com.altatix.navigation.structure.graphql.GqlFieldSelection
import com.altatix.navigation.structure.graphql.GqlRef
import com.altatix.navigation.structure.graphql.GqlRefKind
import com.altatix.navigation.structure.graphql.GqlVarDecl
import java.nio.file.Path

/**
 * Per-file GraphQL index: root types, union members, declarations, references and selections,
 * all extracted in one pass over the syntax tree.
 */
class GqlIndex(
    val path: Path,
    val source: SpanLocator,
    val rootTypes: Map<String, String>,
    val unionMembers: Map<String, List<String>>,
    val decls: List<GqlDecl>,
    val fieldDecls: List<GqlFieldDecl>,
    val argDecls: List<GqlArgDecl>,
    val varDecls: List<GqlVarDecl>,
    val refs: List<GqlRef>,
    val fieldSelections: List<GqlFieldSelection>,
    val argSelections: List<GqlArgSelection>,
) {
    /**
     * Holds the parse-and-collect logic. Every collector appends into lists created once per
     * `load` call, so the helpers carry no state between files.
     */
    companion object Factory {
        fun load(path: Path, text: String): GqlIndex? {
            // A parse failure yields no index at all rather than a partial one.
            val tree = SnippetUtils.tryParse("graphql", text) ?: return null
            // Insertion-ordered maps keep union members and root types in source order; a union
            // defined and later extended accumulates members under one key.
            val unions = LinkedHashMap<String, MutableList<String>>()
            val roots = LinkedHashMap<String, String>()
            val decls = ArrayList<GqlDecl>()
            val refs = ArrayList<GqlRef>()
            val vars = ArrayList<GqlVarDecl>()
            val fields = ArrayList<GqlFieldDecl>()
            val args = ArrayList<GqlArgDecl>()
            val argSels = ArrayList<GqlArgSelection>()
            val fieldSels = ArrayList<GqlFieldSelection>()
            // The walk starts at the root with no owner and no operation span, so anything found
            // outside an operation has a null `opSpan` until an `operation_definition` supplies
            // one.
            collectDefinition(tree, decls, path, unions, refs, roots, vars, fields, args, argSels, fieldSels, tree.root(), null, null)
            // The arguments are positional and must follow the constructor order, which differs
            // from the order of the locals above: field decls, arg decls, var decls, refs, field
            // selections, arg selections.
            return GqlIndex(path, SpanLocator(text), roots, unions, decls, fields, args, vars, refs, fieldSels, argSels)
        }

        /**
         * The innermost named type ("Foo") of a `type` node like [Foo!]!.
         */
        private fun typeName(tree: SyntaxTree, n: SyntaxNode?): String? {
            if (n == null) return null
            // Takes the first `named_type` among the descendants, so wrappers such as list and
            // non-null markers are skipped and only the base name is returned.
            val named = n.descendants().firstOrNull { it.nodeType() == "named_type" } ?: return null
            val nameNode = named.child("name") ?: return null
            return tree.text(nameNode)?.trim()
        }

        /**
         * Name part of a union member's named_type node.
         */
        private fun memberName(tree: SyntaxTree, n: SyntaxNode): String? {
            val nameNode = n.child("name") ?: return null
            return tree.text(nameNode)?.trim()
        }

        /**
         * Name part of a union extension member's named_type node.
         */
        private fun extensionMemberName(tree: SyntaxTree, n: SyntaxNode): String? {
            val nameNode = n.child("name") ?: return null
            return tree.text(nameNode)?.trim()
        }

        private fun isVariable(it: SyntaxNode) = it.nodeType() == "variable"

        private fun isVariableValue(it: SyntaxNode) = it.nodeType() == "variable"

        private fun isNamedType(it: SyntaxNode) = it.nodeType() == "named_type"

        private fun isNamedTypeExt(it: SyntaxNode) = it.nodeType() == "named_type"

        private fun collectFields(
            tree: SyntaxTree,
            out: ArrayList<GqlFieldDecl>,
            path: Path,
            args: ArrayList<GqlArgDecl>,
            owner: String,
            n: SyntaxNode,
        ) {
            // Only `field_definition` children are handled. Each yields one field decl under
            // `owner`, followed by one arg decl per `input_value_definition` in its argument list.
            n.children().forEach { c ->
                if (c.nodeType() == "field_definition") {
                    // A field without a name node is skipped entirely, including its arguments.
                    val nameNode = c.child("name") ?: return@forEach
                    val fieldName = tree.text(nameNode).trim()
                    val typeNode = c.child("type")
                    val type = typeName(tree, typeNode)
                    // `type` keeps only the base name, while `typeText` keeps a summary of the
                    // full written type; for `friends: [User!]!` these are `User` and the
                    // summarized `[User!]!`.
                    val typeText = typeNode?.let { SnippetUtils.summarize(tree.text(it)) }
                    out.add(GqlFieldDecl(owner, fieldName, type, typeText, path, Span.fromNode(nameNode)))
                    // Arg decls record both the owning type and the field name, so
                    // `Query.user(id:)` is told apart from `Mutation.user(id:)`.
                    val argsDef = c.child("arguments_definition")
                    if (argsDef != null) {
                        argsDef.children().forEach { ac ->
                            if (ac.nodeType() == "input_value_definition") {
                                val anNode = ac.child("name") ?: return@forEach
                                val atNode = ac.child("type")
                                val argName = tree.text(anNode).trim()
                                val argTypeText = atNode?.let { SnippetUtils.summarize(tree.text(it)) }
                                args.add(GqlArgDecl(owner, fieldName, argName, argTypeText, path, Span.fromNode(anNode)))
                            }
                        }
                    }
                }
            }
        }

        /**
         * Input object fields share the `GqlFieldDecl` list with output fields; they differ only
         * in having no argument list to scan.
         */
        private fun collectInputFields(
            out: ArrayList<GqlFieldDecl>,
            tree: SyntaxTree,
            path: Path,
            owner: String,
            n: SyntaxNode,
        ) {
            n.children().forEach { c ->
                if (c.nodeType() == "input_value_definition") {
                    val nameNode = c.child("name") ?: return@forEach
                    val typeNode = c.child("type")
                    val fieldName = tree.text(nameNode).trim()
                    val type = typeName(tree, typeNode)
                    val typeText = typeNode?.let { SnippetUtils.summarize(tree.text(it)) }
                    out.add(GqlFieldDecl(owner, fieldName, type, typeText, path, Span.fromNode(nameNode)))
                }
            }
        }

        /**
         * Directives of a selection: a field holds one `directive` node directly and the others in an
         * `ERROR` node, while inline fragments and spreads wrap them in a `directives` node.
         */
        private fun collectDirectives(tree: SyntaxTree, refs: ArrayList<GqlRef>, n: SyntaxNode, opName: String?, opSpan: Span?) {
            // Flattens one level of `directives` or `ERROR` wrappers into the direct children,
            // then keeps only `directive` nodes, which covers both layouts described above.
            val dirs = n.children().flatMap { if (it.nodeType() == "directives" || it.nodeType() == "ERROR") it.children() else listOf(it) }.filter { it.nodeType() == "directive" }
            dirs.forEach { d ->
                val dnNode = d.child("name")
                val dirName = dnNode?.let { tree.text(it)?.trim() }
                if (dnNode != null && !dirName.isNullOrEmpty()) refs.add(GqlRef(GqlRefKind.DIRECTIVE, dirName, Span.fromNode(dnNode), opName, opSpan))
                // Variables anywhere inside a directive's arguments become VARIABLE refs. This
                // happens only inside an operation, because an operation span is needed to tie
                // each use to its declarations.
                d.descendants().filter { isVariableValue(it) }.forEach { v ->
                    val lit = v.child("name")?.let { tree.text(it)?.trim() }
                    if (!lit.isNullOrEmpty() && opSpan != null) {
                        refs.add(GqlRef(GqlRefKind.VARIABLE, lit, Span.fromNode(v), opName, opSpan))
                    }
                }
            }
        }

        private fun collectSelections(
            tree: SyntaxTree,
            argSels: ArrayList<GqlArgSelection>,
            refs: ArrayList<GqlRef>,
            fieldSels: ArrayList<GqlFieldSelection>,
            n: SyntaxNode,
            parentType: String?,
            parentOn: String?,
            path: List<String>,
            opName: String?,
            opSpan: Span?,
        ) {
            // Node types not listed below, such as punctuation, are ignored, and their subtrees
            // are not visited.
            when (n.nodeType()) {
                "field" -> {
                    val nameNode = n.child("name")
                    val fieldName = nameNode?.let { tree.text(it)?.trim() }
                    // `fs` stays null when the field has no usable name. Argument selections of
                    // such a field are then dropped, because each one must point at its owning
                    // field selection.
                    var fs: GqlFieldSelection? = null
                    if (nameNode != null && !fieldName.isNullOrEmpty()) {
                        fs = GqlFieldSelection(parentType, parentOn, path, fieldName, Span.fromNode(nameNode), opName)
                        fieldSels.add(fs)
                    }
                    val args = n.child("arguments")
                    if (args != null) {
                        args.children().forEach { arg ->
                            if (arg.nodeType() == "argument") {
                                val anNode = arg.child("name")
                                val argName = anNode?.let { tree.text(it)?.trim() }
                                if (fs != null && anNode != null && !argName.isNullOrEmpty()) {
                                    argSels.add(GqlArgSelection(fs, argName, Span.fromNode(anNode), opName))
                                }
                                // Every `variable` nested in an argument value, for example inside
                                // an object or list literal, is recorded, not only a top-level
                                // `$x`.
                                val atoms = arg.descendants()
                                atoms.filter { isVariable(it) }.forEach { v ->
                                    val lit = v.child("name")?.let { tree.text(it)?.trim() }
                                    if (!lit.isNullOrEmpty() && opSpan != null) {
                                        refs.add(GqlRef(GqlRefKind.VARIABLE, lit, Span.fromNode(v), opName, opSpan))
                                    }
                                }
                            }
                        }
                    }
                    collectDirectives(tree, refs, n, opName, opSpan)
                    val ss = n.child("selection_set")
                    if (ss != null) {
                        // Descending extends the path by this field name while keeping the parent
                        // type. In `query { user { name } }`, `user` is recorded with path `[]`
                        // and `name` with path `[user]`, both under parent type `query`.
                        if (!fieldName.isNullOrEmpty()) {
                            collectSelections(tree, argSels, refs, fieldSels, ss, parentType, parentOn, path + fieldName, opName, opSpan)
                        }
                    }
                }
                "inline_fragment" -> {
                    val typeCond = n.child("type_condition")
                    val namedType = typeCond?.child("named_type")
                    val nameNode = namedType?.child("name")
                    val typeName = nameNode?.let { tree.text(it)?.trim() }
                    if (nameNode != null && !typeName.isNullOrEmpty()) refs.add(GqlRef(GqlRefKind.TYPE, typeName, Span.fromNode(nameNode), opName, opSpan))
                    collectDirectives(tree, refs, n, opName, opSpan)
                    val ss = n.child("selection_set")
                    if (ss != null) {
                        if (!typeName.isNullOrEmpty()) {
                            // A type condition starts a fresh context: the parent type becomes
                            // null, the `on` type becomes the condition's name, and the path
                            // resets to empty.
                            collectSelections(tree, argSels, refs, fieldSels, ss, null, typeName, emptyList(), opName, opSpan)
                        } else {
                            // An inline fragment without a type condition, such as `...
                            // @include(if: $x) { }`, is transparent, so its fields keep the
                            // enclosing parent, type condition and path.
                            collectSelections(tree, argSels, refs, fieldSels, ss, parentType, parentOn, path, opName, opSpan)
                        }
                    }
                }
                "fragment_spread" -> {
                    val nameNode = n.child("fragment_name")?.child("name")
                    val fragName = nameNode?.let { tree.text(it)?.trim() }
                    // A spread records a FRAGMENT ref and its directives. The fragment's own
                    // selections are indexed at its definition, not here.
                    if (nameNode != null && !fragName.isNullOrEmpty()) refs.add(GqlRef(GqlRefKind.FRAGMENT, fragName, Span.fromNode(nameNode), opName, opSpan))
                    collectDirectives(tree, refs, n, opName, opSpan)
                }
                "selection_set", "selection" -> {
                    // Wrapper nodes just forward the current context to each child.
                    n.children().forEach {
                        collectSelections(tree, argSels, refs, fieldSels, it, parentType, parentOn, path, opName, opSpan)
                    }
                }
            }
        }

        private fun collectDefinition(
            tree: SyntaxTree,
            out: ArrayList<GqlDecl>,
            path: Path,
            unions: LinkedHashMap<String, MutableList<String>>,
            refs: ArrayList<GqlRef>,
            rootTypes: LinkedHashMap<String, String>,
            varDecls: ArrayList<GqlVarDecl>,
            fieldDecls: ArrayList<GqlFieldDecl>,
            argDecls: ArrayList<GqlArgDecl>,
            argSels: ArrayList<GqlArgSelection>,
            fieldSels: ArrayList<GqlFieldSelection>,
            n: SyntaxNode,
            owner: String?,
            opSpan: Span?,
        ) {
            // `collectDefinition` dispatches on node type. Branches that recognize a construct
            // record it and then usually recurse into the remaining children, so that nested
            // `named_type`, `variable` and `directive` nodes are reached with an updated `owner`
            // label.
            val kind = definitionKinds[n.nodeType()]
            if (kind != null) {
                val nameNode = n.child("name")
                val name = nameNode?.let { tree.text(it)?.trim() }
                if (nameNode != null && !name.isNullOrEmpty()) {
                    out.add(GqlDecl(kind, name, path, Span.fromNode(nameNode)))
                    val fieldsDef = n.child("fields_definition")
                    if (fieldsDef != null) {
                        collectFields(tree, fieldDecls, path, argDecls, name, fieldsDef)
                    }
                    val inputFields = n.child("input_fields_definition")
                    if (inputFields != null) {
                        collectInputFields(fieldDecls, tree, path, name, inputFields)
                    }
                    if (n.nodeType() == "union_type_definition") {
                        // The member names are also reached later by the recursion below, where
                        // each member's `named_type` becomes a TYPE ref owned by the union.
                        val members = n.child("union_member_types")
                            ?.descendants()
                            ?.filter { isNamedType(it) }
                            ?.mapNotNull { memberName(tree, it) }
                            ?.toList()
                            ?: emptyList()
                        // `getOrPut` followed by `addAll` appends rather than replaces, so
                        // duplicate definitions or extensions of one union merge their members.
                        unions.getOrPut(name) { mutableListOf() }.addAll(members)
                    }
                }
                // The name node is excluded so a declaration's own name is not recorded again as a
                // ref. Field types, argument types and interfaces below it become TYPE refs owned
                // by this type's name.
                n.children().filter { it !== nameNode }.forEach { c ->
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, c, name ?: owner, opSpan)
                }
            } else if (n.nodeType() in extensionKinds) {
                // An extension is not a declaration. Its name is recorded as a TYPE ref, while its
                // new fields, input fields and union members are indexed the same way as for a
                // definition.
                val nameNode = n.child("name")
                val name = nameNode?.let { tree.text(it)?.trim() }
                if (nameNode != null && !name.isNullOrEmpty()) {
                    // The fourth argument labels the ref `extend Name`; no operation span is
                    // passed here.
                    refs.add(GqlRef(GqlRefKind.TYPE, name, Span.fromNode(nameNode), "extend $name"))
                    val fieldsDef = n.child("fields_definition")
                    if (fieldsDef != null) collectFields(tree, fieldDecls, path, argDecls, name, fieldsDef)
                    val inputFields = n.child("input_fields_definition")
                    if (inputFields != null) collectInputFields(fieldDecls, tree, path, name, inputFields)
                    if (n.nodeType() == "union_type_extension") {
                        val members = n.child("union_member_types")
                            ?.descendants()
                            ?.filter { isNamedTypeExt(it) }
                            ?.mapNotNull { extensionMemberName(tree, it) }
                            ?.toList()
                            ?: emptyList()
                        unions.getOrPut(name) { mutableListOf() }.addAll(members)
                    }
                }
                n.children().filter { it !== nameNode }.forEach { c ->
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, c, name ?: owner, opSpan)
                }
            } else if (n.nodeType() == "root_operation_type_definition") {
                // In a schema block, `query: Query` maps the operation keyword to its root type. A
                // later entry for the same keyword overwrites the earlier one.
                val opType = n.child("operation_type")?.let { tree.text(it)?.trim() }
                val typeName = n.child("named_type")?.child("name")?.let { tree.text(it)?.trim() }
                if (!opType.isNullOrEmpty() && !typeName.isNullOrEmpty()) {
                    rootTypes[opType] = typeName
                }
                n.children().forEach { c ->
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, c, owner, opSpan)
                }
            } else if (n.nodeType() == "fragment_definition") {
                val nameNode = n.child("fragment_name")?.child("name")
                val fragName = nameNode?.let { tree.text(it)?.trim() }
                val parentOn = n.child("type_condition")?.child("named_type")?.child("name")?.let { tree.text(it)?.trim() }
                // Refs inside a fragment are owned by `fragment Name`. The enclosing `opSpan` is
                // passed through unchanged, so at document level it is null and variables used
                // inside the fragment produce no VARIABLE refs.
                val ownerLabel = if (fragName != null) "fragment $fragName" else owner
                if (nameNode != null && !fragName.isNullOrEmpty()) out.add(GqlDecl("fragment", fragName, path, Span.fromNode(nameNode)))
                n.child("type_condition")?.let { collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, it, ownerLabel, opSpan) }
                n.child("directives")?.let { collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, it, ownerLabel, opSpan) }
                // A fragment's selections start with no parent type, the type condition as the
                // `on` type, and an empty path, just like a typed inline fragment.
                n.child("selection_set")?.let { collectSelections(tree, argSels, refs, fieldSels, it, null, parentOn, emptyList(), ownerLabel, opSpan) }
            } else if (n.nodeType() == "operation_definition") {
                val nameNode = n.child("name")
                val name = nameNode?.let { tree.text(it)?.trim() }
                // Shorthand operations written as a bare `{ ... }` have no `operation_type` node
                // and are treated as queries.
                val opType = n.child("operation_type")?.let { tree.text(it)?.trim() } ?: "query"
                // The label is `query GetUser` for a named operation and just `query` for an
                // anonymous one.
                val opName = if (name != null) "$opType $name" else opType
                val operationSpan = Span.fromNode(n)
                val params = n.child("variable_definitions")
                if (params != null) {
                    // The whole operation node's span is passed down as `opSpan`. Variable
                    // declarations and variable uses in the same operation share it, which lets
                    // them be matched to each other.
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, params, opName, operationSpan)
                }
                n.child("directives")?.let { collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, it, opName, operationSpan) }
                // The root parent type is the operation keyword, such as `query`, not the schema's
                // type name. Resolving it to a type goes through `rootTypes`.
                n.child("selection_set")?.let { collectSelections(tree, argSels, refs, fieldSels, it, opType, null, emptyList(), opName, operationSpan) }
            } else if (n.nodeType() == "variable_definition") {
                val varNode = n.child("variable")
                val nameNode = varNode?.child("name")
                val varName = nameNode?.let { tree.text(it)?.trim() }
                // A variable declared outside an operation span is not recorded.
                if (varNode != null && !varName.isNullOrEmpty() && opSpan != null) {
                    varDecls.add(GqlVarDecl(varName, Span.fromNode(varNode), opSpan))
                }
                // The variable node is skipped so the declaration is not also counted as a
                // VARIABLE use. Its type and any default value are still walked.
                n.children().filter { it !== varNode }.forEach { c ->
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, c, owner, opSpan)
                }
            } else if (n.nodeType() == "named_type") {
                val nameNode = n.child("name")
                val name = nameNode?.let { tree.text(it)?.trim() }
                // Every `named_type` reached by the generic walk becomes a TYPE ref. Its owner is
                // the innermost enclosing type, directive, fragment or operation label.
                if (nameNode != null && !name.isNullOrEmpty()) refs.add(GqlRef(GqlRefKind.TYPE, name, Span.fromNode(nameNode), owner, opSpan))
            } else if (n.nodeType() == "variable") {
                val nameNode = n.child("name")
                val v = nameNode?.let { tree.text(it)?.trim() }
                // The span covers the whole variable node, not just its name, which matches the
                // span used for `GqlVarDecl`.
                if (!v.isNullOrEmpty() && opSpan != null) refs.add(GqlRef(GqlRefKind.VARIABLE, v, Span.fromNode(n), owner, opSpan))
            } else if (n.nodeType() == "directive") {
                val nameNode = n.child("name")
                val name = nameNode?.let { tree.text(it)?.trim() }
                // Directive usages on definitions and operations are handled here; those on
                // selections are handled by `collectDirectives`.
                if (nameNode != null && !name.isNullOrEmpty()) refs.add(GqlRef(GqlRefKind.DIRECTIVE, name, Span.fromNode(nameNode), owner, opSpan))
                n.children().filter { it !== nameNode }.forEach { c ->
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, c, owner, opSpan)
                }
            } else if (n.nodeType() == "directive_definition") {
                val dnNode = n.child("name")
                val dn = dnNode?.let { tree.text(it)?.trim() }
                // Directive definitions are declared with kind `directive`, and the types of their
                // arguments become TYPE refs owned by `@name`.
                if (dnNode != null && !dn.isNullOrEmpty()) out.add(GqlDecl("directive", dn, path, Span.fromNode(dnNode)))
                n.children().filter { it !== dnNode }.forEach { c ->
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, c, if (dn != null) "@$dn" else owner, opSpan)
                }
            } else {
                // Unrecognized nodes, including the document root, are transparent and keep the
                // current owner and operation span.
                n.children().forEach { c ->
                    collectDefinition(tree, out, path, unions, refs, rootTypes, varDecls, fieldDecls, argDecls, argSels, fieldSels, c, owner, opSpan)
                }
            }
        }

        /**
         * Maps a tree-sitter definition node type to the kind string stored on `GqlDecl`.
         * Fragments and directives get their kinds in their own branches instead.
         */
        private val definitionKinds = mapOf(
            "object_type_definition" to "type",
            "interface_type_definition" to "interface",
            "union_type_definition" to "union",
            "enum_type_definition" to "enum",
            "input_object_type_definition" to "input",
            "scalar_type_definition" to "scalar",
        )

        /**
         * The extension node types that get the extension handling above rather than being treated
         * as declarations.
         */
        private val extensionKinds = setOf(
            "object_type_extension",
            "interface_type_extension",
            "union_type_extension",
            "enum_type_extension",
            "input_object_type_extension",
            "scalar_type_extension",
        )
    }

    /**
     * Returns the first entry whose span contains `offset`, searching the lists in a fixed order:
     * declarations, then argument, field and variable declarations, then argument and field
     * selections, then refs. The lists are searched linearly.
     */
    fun findAt(offset: Int): GqlAt? {
        // Declaration lists are searched first, so if a declaration span and a ref span ever
        // overlap, the declaration wins.
        decls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.Decl(it) }
        argDecls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.ArgDecl(it) }
        fieldDecls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.FieldDecl(it) }
        varDecls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.VarDecl(it) }
        argSelections.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.ArgSelection(it) }
        fieldSelections.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.FieldSelection(it) }
        refs.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.Ref(it) }
        // An offset outside every recorded span, such as whitespace or punctuation, yields null.
        return null
    }
}
