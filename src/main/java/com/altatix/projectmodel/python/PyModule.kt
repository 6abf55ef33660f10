package com.altatix.projectmodel.python

import app.navigation.SnippetUtils
import app.navigation.SpanLocator
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree

/** A definition in a Python file: [line] is 1-based, [kind] `def` or `class`. */
data class PyDef(val file: String, val line: Int, val kind: String, val name: String)

/**
 * One Python file parsed with the python grammar: its module-level imports, definitions and
 * assignments. [file] is relative to the source root with `/`.
 */
class PyModule(val file: String, source: String) {
    val tree: SyntaxTree? = SnippetUtils.tryParse("python", source)
    private val lines = SpanLocator(source)
    val statements: List<SyntaxNode> = tree?.root()?.namedChildren().orEmpty()

    /** Bound name → (module, imported name); `import a.b` binds `a` to module `a` with no name. */
    val imports = HashMap<String, Pair<String, String?>>()

    /** Module-level `def`/`class` statements by name, decorated ones with their decorators. */
    val defs = LinkedHashMap<String, SyntaxNode>()

    /** Module-level `NAME = value`: the value node; the last assignment wins. */
    val assigns = HashMap<String, SyntaxNode>()

    init {
        for (s in statements) {
            when (s.type) {
                "import_statement" -> s.children.filter { it.fieldName() == "name" }.forEach {
                    val dotted = text(it.field("name") ?: it)
                    imports[it.field("alias")?.let(::text) ?: dotted.substringBefore('.')] =
                        (if (it.type == "aliased_import") dotted else dotted.substringBefore('.')) to null
                }
                "import_from_statement" -> {
                    val module = text(s.field("module_name") ?: continue)
                    s.children.filter { it.fieldName() == "name" }.forEach {
                        imports[text(it.field("alias") ?: it)] = module to text(it.field("name") ?: it)
                    }
                }
                "decorated_definition", "function_definition", "class_definition" ->
                    definition(s)?.field("name")?.let { defs[text(it)] = s }
                "expression_statement" -> s.firstNamedChild()?.takeIf { it.type == "assignment" }?.let { a ->
                    val right = a.field("right")
                    if (a.field("left")?.type == "identifier" && right != null) assigns[text(a.field("left")!!)] = right
                }
            }
        }
    }

    fun text(node: SyntaxNode): String = tree!!.text(node)

    /** The 1-based line a node starts on. */
    fun line(node: SyntaxNode): Int = lines.toLineColumn(node.startByte).first + 1

    /** The UTF-8 byte of the first non-blank character of a 1-based line. */
    fun offsetOf(line: Int): Int {
        val text = lines.lineText(line - 1)
        return lines.toByteOffset(line - 1, text.length - text.trimStart().length)
    }

    fun string(node: SyntaxNode?): String? = tree?.let { literal(it, node) }

    /** The module-level definition named [name] as a [PyDef]. */
    fun def(name: String): PyDef? = defs[name]?.let(::toDef)

    fun toDef(statement: SyntaxNode): PyDef? {
        val d = definition(statement) ?: return null
        return PyDef(file, line(d), if (d.type == "class_definition") "class" else "def", text(d.field("name")!!))
    }

    /** The module-level definition whose statement holds the byte [offset]. */
    fun defAt(offset: Int): SyntaxNode? = defs.values.firstOrNull { offset >= it.startByte && offset < it.endByte }

    /** Text of the superclasses of a module-level class, e.g. `models.Model`. */
    fun bases(name: String): List<String> =
        defs[name]?.let(::definition)?.field("superclasses")?.namedChildren().orEmpty().map(::text)

    companion object {
        fun definition(statement: SyntaxNode): SyntaxNode? =
            if (statement.type == "decorated_definition") statement.field("definition") else statement

        /** A plain string literal's value; null for other nodes and f-strings. */
        fun literal(tree: SyntaxTree, node: SyntaxNode?): String? {
            if (node?.type != "string" || node.children.any { it.type == "interpolation" }) return null
            val start = node.children.firstOrNull { it.type == "string_start" }?.endByte ?: return null
            val end = node.children.lastOrNull { it.type == "string_end" }?.startByte ?: return null
            return tree.slice(start, end)
        }

        /** The last name of an identifier, attribute or call: `views.DetailView.as_view()` → `as_view`. */
        fun lastName(tree: SyntaxTree, node: SyntaxNode?): String? = when (node?.type) {
            "identifier" -> tree.text(node)
            "attribute" -> node.field("attribute")?.let(tree::text)
            "call" -> lastName(tree, node.field("function"))
            else -> null
        }
    }
}
