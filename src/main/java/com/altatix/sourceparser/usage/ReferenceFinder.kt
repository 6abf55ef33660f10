package com.altatix.sourceparser.usage

import app.navigation.GrammarParser
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree
import app.navigation.WordFinder
import com.altatix.sourceparser.Language

/** What a use of a name does there. */
enum class UsageKind(val id: String) {
    DEFINITION("definition"),
    DECLARATION("declaration"),
    CALL("call"),
    WRITE("write"),
    READ("read"),
    TYPE("type"),
    REFERENCE("reference"),
}

/** One use: its [kind], the symbol it sits in ([container], `Type::member`) and its [line]'s text. */
data class Usage(val kind: UsageKind, val container: String?, val line: String)

/** Reads the uses of names in C and C++ sources; other languages give plain references. */
object ReferenceFinder {

    /** One [Usage] per position, in order; the language goes by [label]'s file name. */
    fun collect(label: String, text: String, positions: List<UsagePlace>): List<Usage> {
        val lines = text.split('\n')
        val language = Language.from(label) { text }?.takeIf { it == Language.C || it == Language.CPP }
        val tree = language?.let { runCatching { GrammarParser.parse(it.id, text) }.getOrNull() }
        val starts = if (tree == null) IntArray(0) else lineStartBytes(lines)
        return positions.map { place ->
            val lineText = lines.getOrNull(place.line)?.trim().orEmpty()
            val node = tree?.let { nameAt(it, starts, lines, place) }
                ?: return@map Usage(UsageKind.REFERENCE, null, lineText)
            Usage(kindOf(node), containerOf(tree, node), lineText)
        }
    }

    /** The kind of the use of [symbol] at [place] of a C++ [text], "reference" when another name is there. */
    fun usageKind(symbol: String, text: String, place: UsagePlace): String =
        if (WordFinder.wordAt(text, place.line, place.character) != symbol) UsageKind.REFERENCE.id
        else collect("source.cpp", text, listOf(place)).single().kind.id

    private fun lineStartBytes(lines: List<String>): IntArray {
        val starts = IntArray(lines.size)
        for (i in 1 until lines.size) starts[i] = starts[i - 1] + lines[i - 1].toByteArray(Charsets.UTF_8).size + 1
        return starts
    }

    /** The innermost named node at [place] (a UTF-16 character on its line). */
    private fun nameAt(tree: SyntaxTree, starts: IntArray, lines: List<String>, place: UsagePlace): SyntaxNode? {
        val line = lines.getOrNull(place.line) ?: return null
        val byte = starts[place.line] + line.take(place.character).toByteArray(Charsets.UTF_8).size
        var node = tree.root
        while (true) {
            node = node.children.firstOrNull { it.isNamed && it.startByte <= byte && byte < it.endByte } ?: break
        }
        return node.takeIf { it !== tree.root }
    }

    private val NAME_WRAPPERS = setOf("qualified_identifier", "template_function", "template_method", "template_type")
    private val DECLARATORS = setOf(
        "function_declarator", "init_declarator", "pointer_declarator", "reference_declarator", "array_declarator",
        "parenthesized_declarator", "field_declaration", "declaration", "parameter_declaration",
        "optional_parameter_declaration", "enumerator", "type_definition",
    )
    private val SCOPES = setOf(
        "namespace_definition", "class_specifier", "struct_specifier", "union_specifier", "enum_specifier", "function_definition",
    )

    private fun kindOf(name: SyntaxNode): UsageKind {
        // The whole name: `Base::speak`, `max<int>`, or the member of `leaf.speak`.
        var expr = name
        while (true) {
            val parent = expr.parent ?: break
            expr = when {
                parent.type in NAME_WRAPPERS && expr.fieldName() == "name" -> parent
                parent.type == "field_expression" && expr.fieldName() == "field" -> parent
                else -> break
            }
        }
        val parent = expr.parent ?: return UsageKind.READ
        val field = expr.fieldName()
        return when {
            parent.type == "call_expression" && field == "function" -> UsageKind.CALL
            parent.type == "assignment_expression" && field == "left" -> UsageKind.WRITE
            parent.type == "update_expression" -> UsageKind.WRITE
            parent.type in setOf("class_specifier", "struct_specifier", "union_specifier", "enum_specifier") && field == "name" ->
                if (parent.field("body") != null) UsageKind.DEFINITION else UsageKind.DECLARATION
            parent.type == "namespace_definition" && field == "name" -> UsageKind.DEFINITION
            parent.type in DECLARATORS && field in setOf("declarator", "name") -> declarationKind(parent)
            name.type == "type_identifier" || name.type == "namespace_identifier" -> UsageKind.TYPE
            else -> UsageKind.READ
        }
    }

    /** A declared name: a definition when its declaration is a function definition or has an initializer. */
    private fun declarationKind(declarator: SyntaxNode): UsageKind {
        var node: SyntaxNode = declarator
        while (node.type in DECLARATORS && node.type != "field_declaration" && node.type != "declaration") {
            if (node.type == "init_declarator") return UsageKind.DEFINITION
            node = node.parent ?: break
        }
        return if (node.type == "function_definition") UsageKind.DEFINITION else UsageKind.DECLARATION
    }

    /** The scopes around [name] as `Outer::Inner::function`; a declaration's own name is not its container. */
    private fun containerOf(tree: SyntaxTree, name: SyntaxNode): String? {
        val names = name.ancestors().filter { it.type in SCOPES }.mapNotNull { scope ->
            val scopeName = scopeName(scope) ?: return@mapNotNull null
            if (name.startByte >= scopeName.startByte && name.endByte <= scopeName.endByte) null else tree.text(scopeName)
        }.toList().asReversed()
        return names.joinToString("::").ifEmpty { null }
    }

    private fun scopeName(scope: SyntaxNode): SyntaxNode? {
        if (scope.type != "function_definition") return scope.field("name")
        var declarator = scope.field("declarator")
        while (declarator != null && declarator.type != "function_declarator") declarator = declarator.field("declarator")
        return declarator?.field("declarator")
    }
}

/** The name a usage place holds. */
object UsageSymbolResolver {
    fun resolve(path: String, text: String, place: UsagePlace): String =
        WordFinder.wordAt(text, place.line, place.character).orEmpty()
}

/** How files are shown and flagged in usage rows. */
object SymbolFormatter {
    private val TEST_FOLDERS = setOf("test", "tests", "testing", "unittest", "unittests", "__tests__", "spec")

    /** Whether [path] is a test file: in a test folder, or named `test_x`, `x_test`, `XTest`, `x.test.cpp`. */
    fun isTestFile(path: String): Boolean {
        val segments = path.replace('\\', '/').split('/')
        if (segments.dropLast(1).any { it.lowercase() in TEST_FOLDERS }) return true
        val name = segments.last()
        val stem = name.substringBefore('.')
        val lower = stem.lowercase()
        return lower == "test" || lower == "tests" || lower.startsWith("test_") || lower.startsWith("test-") ||
            lower.endsWith("_test") || lower.endsWith("-test") || lower.endsWith("_tests") || lower.endsWith("_unittest") ||
            stem.endsWith("Test") || stem.endsWith("Tests") || ".test." in name || ".spec." in name
    }
}
