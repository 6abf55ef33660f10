/*
 * Parses a C, C++, Java or Kotlin source and flattens its declarations into one list of Decl, each
 * linked to its owner and added to that owner's members. The walk starts at the root's named
 * children and hands each node to the matcher for the language. When the matcher finds
 * declarations, the walk goes on only inside the first scope among them; otherwise it descends
 * through the children, except into the bodies and lambdas in STOP. ParsedSource also converts
 * between tree byte offsets and places (0-based line, UTF-16 column) through a table of line-start
 * bytes, and declarationAt uses these to find the declaration under a place. SourceDeclarations
 * picks the language from an explicit value or the file name, and gives null outside the four it
 * reads.
 */
package com.altatix.sourceparser.declaration

import app.navigation.SnippetUtils
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.usage.UsagePlace

/**
 * One declaration of a C/C++, Java or Kotlin source. [node] is the declaration, [outer] the same
 * with its template wrapper (C++); [scope] is the qualifier of an out-of-line C++ member
 * (`Widget` in `Widget::resize`); [arity] counts value parameters, -1 for what takes none;
 * [supertypes] are the name tokens of a type's bases.
 */
internal class Decl(
    val node: SyntaxNode,
    val nameNode: SyntaxNode,
    val name: String,
    val kind: String,
    val isType: Boolean,
    val arity: Int = -1,
    val overrides: Boolean = false,
    val supertypes: List<SyntaxNode> = emptyList(),
    val owner: Decl? = null,
    val scope: String? = null,
) {
    /**
     * Filled by visit as the declarations found directly inside this one are added.
     */
    val members = mutableListOf<Decl>()
    /**
     * For `template<class T> class A {}`, outer is the template_declaration, so ranges and doc
     * lookup include the template line; nested template wrappers are all climbed.
     */
    val outer: SyntaxNode = generateSequence(node) { it.parent?.takeIf { p -> p.type == "template_declaration" } }.last()
    /**
     * Types and namespaces are the declarations visit descends into as owners.
     */
    val isScope get() = isType || kind == "namespace"

    /** Where the name starts, its qualifier included (`Widget::` of `Widget::resize`). */
    val nameStart: Int = generateSequence(nameNode) { it.parent?.takeIf { p -> p.type == "qualified_identifier" } }.last().startByte
}

/** A parsed source with its declarations, and the place/byte conversions (places are 0-based, UTF-16). */
internal class ParsedSource(val text: String, val tree: SyntaxTree, private val language: Language) {
    private val lineStarts: IntArray = run {
        val starts = ArrayList<Int>().apply { add(0) }
        var byte = 0
        for (ch in text) {
            // UTF-8 widths, with surrogate halves counted 2 each so a pair totals 4.
            byte += if (ch.code < 0x80) 1 else if (ch.code < 0x800) 2 else if (Character.isSurrogate(ch)) 2 else 3
            // The offset just past a newline starts the next line.
            if (ch == '\n') starts += byte
        }
        starts.toIntArray()
    }

    val declarations: List<Decl> = ArrayList<Decl>().also { found -> tree.root.namedChildren().forEach { visit(it, null, found) } }

    fun line(byte: Int): Int = lineStarts.binarySearch(byte).let { if (it >= 0) it else -it - 2 }

    /**
     * The column is the length of the text between the line start and the node.
     */
    fun placeOf(node: SyntaxNode): UsagePlace = line(node.startByte).let { UsagePlace(it, tree.slice(lineStarts[it], node.startByte).length) }

    fun byteOf(place: UsagePlace): Int {
        // A line past the end maps to the byte length of the whole source.
        val start = lineStarts.getOrNull(place.line) ?: return tree.source.toByteArray().size
        val end = lineStarts.getOrNull(place.line + 1) ?: Int.MAX_VALUE
        val lineText = tree.slice(start, end)
        // The column is clamped to the line and its chars are re-encoded to count bytes. For line
        // "é=1" at column 1, this adds 2.
        return start + lineText.take(place.character.coerceIn(0, lineText.length)).toByteArray().size
    }

    /** The declaration whose name holds [place], else (unless [named]) the innermost one around it. */
    fun declarationAt(place: UsagePlace, named: Boolean = false, accept: (Decl) -> Boolean = { true }): Decl? {
        // Matches by name first: the byte must fall in the name range, qualifier included. An
        // empty name is still given one byte so it can be hit.
        val byte = byteOf(place)
        val candidates = declarations.filter(accept)
        // The shortest name range wins; otherwise, unless named, the smallest node around the byte
        // wins.
        return candidates.filter { byte >= it.nameStart && byte < it.nameNode.endByte.coerceAtLeast(it.nameStart + 1) }
            .minByOrNull { it.nameNode.endByte - it.nameStart }
            ?: if (named) null else candidates.filter { byte >= it.node.startByte && byte < it.node.endByte }.minByOrNull { it.node.endByte - it.node.startByte }
    }

    private fun visit(node: SyntaxNode, owner: Decl?, out: MutableList<Decl>) {
        val found = when (language) {
            Language.JAVA -> java(node, owner)
            Language.KOTLIN -> kotlin(node, owner)
            else -> cFamily(node, owner)
        }
        if (found.isEmpty()) {
            // Nothing declared here, so the walk looks deeper under the same owner, but never
            // inside a body or lambda.
            if (node.type !in STOP) node.namedChildren().forEach { visit(it, owner, out) }
            return
        }
        out += found
        // Found declarations go both into the flat list and into the owner's members.
        owner?.members?.addAll(found)
        val scope = found.firstOrNull { it.isScope }
        when {
            // Only the first scope found is descended into, with that scope as the owner of what
            // is inside.
            scope != null -> scopeChildren(scope.node).forEach { visit(it, scope, out) }
            // In `struct S { int x; } s;`, the declaration node yields the variable s, and this
            // visit of its type field also finds struct S.
            language == Language.C || language == Language.CPP -> node.field("type")?.let { visit(it, owner, out) }
        }
    }

    private fun scopeChildren(node: SyntaxNode): List<SyntaxNode> = when (language) {
        // The Kotlin grammar has no body field, so the primary constructor's parameters and the
        // class or enum body are walked.
        Language.KOTLIN -> listOfNotNull(node.childOfKind("primary_constructor"), node.childOfKind("class_body") ?: node.childOfKind("enum_class_body"))
        else -> listOfNotNull(node.field("body"))
    }.flatMap { it.namedChildren() }

    private fun text(node: SyntaxNode) = tree.text(node)

    /**
     * A null name yields nothing, so visit descends into the node instead. The members of an
     * unnamed struct therefore land under the enclosing owner.
     */
    private fun decl(node: SyntaxNode, name: SyntaxNode?, kind: String, isType: Boolean, owner: Decl?, arity: Int = -1,
                     overrides: Boolean = false, supertypes: List<SyntaxNode> = emptyList(), scope: String? = null): List<Decl> =
        if (name == null) emptyList() else listOf(Decl(node, name, text(name), kind, isType, arity, overrides, supertypes, owner, scope))

    // --- C and C++ ---------------------------------------------------------------------------

    private fun cFamily(node: SyntaxNode, owner: Decl?): List<Decl> = when (node.type) {
        "class_specifier", "struct_specifier", "union_specifier", "enum_specifier" ->
            if (node.field("body") == null) emptyList() else decl(
                node, node.field("name")?.let(::innermostName), node.type.removeSuffix("_specifier"), true, owner,
                supertypes = node.childOfKind("base_class_clause")?.namedChildren().orEmpty()
                    .filter { it.type != "access_specifier" }.mapNotNull(::innermostName),
            )
        "namespace_definition" -> decl(node, node.field("name")?.let { it.namedChildren().lastOrNull() ?: it }, "namespace", false, owner)
        "function_definition" -> node.field("declarator")?.let { declarator(node, it, owner) }.orEmpty()
        "declaration", "field_declaration" -> node.children.filter { it.fieldName() == "declarator" }.flatMap { declarator(node, it, owner) }
        "type_definition" -> node.children.filter { it.fieldName() == "declarator" }
            .flatMap { decl(node, unwrap(it).first, "typedef", false, owner) }
        "alias_declaration" -> decl(node, node.field("name"), "type alias", false, owner)
        "enumerator" -> decl(node, node.field("name"), "enumerator", false, owner)
        "preproc_def", "preproc_function_def" -> decl(node, node.field("name"), "macro", false, owner)
        else -> emptyList()
    }

    private fun declarator(node: SyntaxNode, declarator: SyntaxNode, owner: Decl?): List<Decl> {
        val (name, function) = unwrap(declarator)
        if (name == null) return emptyList()
        // The scope written before an out-of-line name, such as Widget in `Widget::resize`.
        val qualifier = name.parent?.takeIf { it.type == "qualified_identifier" }?.field("scope")?.let(::text)
        val inType = owner?.isType == true || qualifier != null
        // Without a function declarator, it is a field inside a type or qualified name, else a
        // variable.
        if (function == null) return decl(node, name, if (inType) "field" else "variable", false, owner)
        val typeName = owner?.name?.takeIf { owner.isType } ?: qualifier?.substringAfterLast("::")
        val kind = when {
            name.type == "destructor_name" -> "destructor"
            // `Widget::Widget(int)` becomes a constructor because its name equals the last part of
            // the qualifier.
            text(name) == typeName -> "constructor"
            inType -> "method"
            else -> "function"
        }
        val parameters = function.field("parameters")?.namedChildren().orEmpty().filter { it.type.endsWith("parameter_declaration") }
        // `f(void)` counts 0 parameters. `f(void*)` counts 1, because its parameter has a
        // declarator.
        val arity = if (parameters.size == 1 && parameters[0].field("declarator") == null && text(parameters[0]).trim() == "void") 0 else parameters.size
        // Any virtual specifier on the function declarator marks it as overriding.
        val overrides = function.namedChildren().any { it.type == "virtual_specifier" }
        return decl(node, name, kind, false, owner, arity, overrides, scope = qualifier)
    }

    /** The name token of a C/C++ declarator, and its function declarator when it declares a function. */
    private fun unwrap(declarator: SyntaxNode): Pair<SyntaxNode?, SyntaxNode?> {
        var node: SyntaxNode = declarator
        var function: SyntaxNode? = null
        while (true) {
            // Wrappers are peeled down to the name token, keeping the outermost function
            // declarator met. Any node type not listed ends the walk with no name.
            node = when (node.type) {
                "function_declarator" -> { if (function == null) function = node; node.field("declarator") }
                "init_declarator", "pointer_declarator", "reference_declarator", "array_declarator",
                "parenthesized_declarator", "attributed_declarator" -> node.field("declarator") ?: node.namedChildren().lastOrNull()
                "qualified_identifier", "template_function", "template_type", "template_method" -> node.field("name")
                "identifier", "field_identifier", "type_identifier", "destructor_name", "operator_name" -> return node to function
                else -> null
            } ?: return null to null
        }
    }

    /** `ns::Other<int>` → `Other`; a plain name stays. */
    private fun innermostName(node: SyntaxNode): SyntaxNode? = when (node.type) {
        "type_identifier", "identifier", "namespace_identifier" -> node
        "qualified_identifier", "template_type" -> node.field("name")?.let(::innermostName)
        else -> null
    }

    // --- Java ----------------------------------------------------------------------------------

    private fun java(node: SyntaxNode, owner: Decl?): List<Decl> = when (node.type) {
        "class_declaration", "interface_declaration", "enum_declaration", "record_declaration", "annotation_type_declaration" -> {
            // Extends and implements clauses are collected, with type lists flattened into their
            // entries.
            val supers = listOfNotNull(node.field("superclass"), node.field("interfaces"), node.childOfKind("extends_interfaces"))
                .flatMap { clause -> clause.namedChildren().flatMap { if (it.type == "type_list") it.namedChildren() else listOf(it) } }
            // The kind comes from the node type, e.g. record_declaration gives "record" and
            // annotation_type_declaration gives "annotation".
            decl(node, node.field("name"), node.type.removeSuffix("_declaration").replace("annotation_type", "annotation"), true, owner,
                supertypes = supers.mapNotNull(::javaTypeName))
        }
        "method_declaration", "constructor_declaration", "compact_constructor_declaration" -> {
            val annotations = node.childOfKind("modifiers")?.namedChildren().orEmpty().filter { it.type.endsWith("annotation") }
            // Both `@Override` and a qualified form ending in `.Override` count.
            val overrides = annotations.any { text(it.field("name") ?: it).substringAfterLast('.') == "Override" }
            // A varargs parameter counts toward arity like any other.
            val arity = node.field("parameters")?.namedChildren().orEmpty().count { it.type == "formal_parameter" || it.type == "spread_parameter" }
            decl(node, node.field("name"), if (node.type == "method_declaration") "method" else "constructor", false, owner, arity, overrides)
        }
        "field_declaration", "constant_declaration" -> node.children.filter { it.fieldName() == "declarator" }
            .flatMap { decl(node, it.field("name"), "field", false, owner) }
        "enum_constant" -> decl(node, node.field("name"), "enum constant", false, owner)
        else -> emptyList()
    }

    /**
     * `List<String>` reduces to List and `a.b.C` to C.
     */
    private fun javaTypeName(node: SyntaxNode): SyntaxNode? = when (node.type) {
        "type_identifier" -> node
        "generic_type" -> node.namedChildren().firstOrNull()?.let(::javaTypeName)
        "scoped_type_identifier" -> node.namedChildren().lastOrNull { it.type == "type_identifier" }
        else -> null
    }

    // --- Kotlin (a grammar without field names) -----------------------------------------------

    private fun kotlin(node: SyntaxNode, owner: Decl?): List<Decl> = when (node.type) {
        "class_declaration", "object_declaration" -> {
            // The grammar has no field names, so the kind is read from the keyword tokens among
            // the children.
            val kind = when {
                node.type == "object_declaration" -> "object"
                node.children.any { it.type == "interface" } -> "interface"
                node.children.any { it.type == "enum" } -> "enum class"
                else -> "class"
            }
            val supers = node.namedChildren().filter { it.type == "delegation_specifier" }.mapNotNull { specifier ->
                val type = specifier.childOfKind("user_type") ?: specifier.namedChildren().firstNotNullOfOrNull { it.childOfKind("user_type") }
                // A supertype written as a constructor call (`Base()`) holds its user_type one
                // level down, and its last type identifier is taken.
                type?.namedChildren()?.lastOrNull { it.type == "type_identifier" }
            }
            decl(node, node.childOfKind("type_identifier"), kind, true, owner, supertypes = supers)
        }
        "companion_object" -> listOf(Decl(node, node.childOfKind("type_identifier") ?: node.children.first { it.type == "object" },
            node.childOfKind("type_identifier")?.let(::text) ?: "Companion", "companion object", true, owner = owner))
        "function_declaration", "secondary_constructor" -> {
            val arity = node.childOfKind("function_value_parameters")?.namedChildren().orEmpty().count { it.type == "parameter" }
            if (node.type == "secondary_constructor") {
                // A secondary constructor's name node is the `constructor` keyword itself.
                listOf(Decl(node, node.children.first { it.type == "constructor" }, "constructor", "constructor", false, arity, owner = owner))
            } else {
                decl(node, node.childOfKind("simple_identifier"), "function", false, owner, arity, kotlinOverrides(node))
            }
        }
        "property_declaration" -> (listOfNotNull(node.childOfKind("variable_declaration")) +
            node.childOfKind("multi_variable_declaration")?.namedChildren().orEmpty())
            .flatMap { decl(node, it.childOfKind("simple_identifier"), "property", false, owner, overrides = kotlinOverrides(node)) }
        "class_parameter" -> if (node.childOfKind("binding_pattern_kind") == null) emptyList()
            else decl(node, node.childOfKind("simple_identifier"), "property", false, owner, overrides = kotlinOverrides(node))
        "enum_entry" -> decl(node, node.childOfKind("simple_identifier"), "enum entry", false, owner)
        "type_alias" -> decl(node, node.childOfKind("type_identifier"), "typealias", false, owner)
        else -> emptyList()
    }

    private fun kotlinOverrides(node: SyntaxNode) =
        node.childOfKind("modifiers")?.namedChildren().orEmpty().any { it.type == "member_modifier" && text(it) == "override" }

    private companion object {
        /** Nodes whose insides declare nothing of the file's outline (function bodies, lambdas). */
        val STOP = setOf("compound_statement", "block", "function_body", "lambda_expression", "lambda_literal", "statements")
    }
}

/** Parses the sources read here. */
internal object SourceDeclarations {

    /** The language of a file name among those read here, else null. */
    fun languageOf(label: String): Language? = Language.from(label) { "" }?.takeIf { it in READ }

    /**
     * The only languages parsed here; parse returns null for every other language.
     */
    private val READ = setOf(Language.C, Language.CPP, Language.JAVA, Language.KOTLIN)

    /** Parses [text] by [language], else by [label]'s name; null for other languages. */
    fun parse(label: String, text: String, language: Language? = null): ParsedSource? {
        // An explicit language is used only if it is readable; otherwise the language comes from
        // the label's file name.
        val lang = language?.takeIf { it in READ } ?: languageOf(label) ?: return null
        // Text that does not parse gives null, just as an unread language does.
        val tree = SnippetUtils.tryParse(lang.id, text) ?: return null
        return ParsedSource(text, tree, lang)
    }
}
