/*
 * Finds template, static-file and URL-name references in one file, choosing the path by extension.
 * A `.py` file is parsed into a syntax tree, and each string literal or class definition is judged
 * by where it sits. Any other file is matched with a regex over its raw text. Both paths produce
 * TemplateRef values whose start and end are UTF-8 byte offsets into the source. The modelFile
 * callback maps a view's `model` expression to the file that declares it; by default it finds
 * nothing, and the view's own file is used.
 */
package com.altatix.projectmodel.python.template

import app.navigation.SnippetUtils
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree
import com.altatix.projectmodel.python.PyModule

/**
 * Finds the template, static and URL-name references of one file: in Python the calls and
 * assignments that name them (render, TemplateResponse, template_name, reverse, redirect, static,
 * path(..., name=...)), in a template its `{% extends/include/url/static %}` tags.
 */
object TemplateRefScanner {
    /** Call name → index of the positional argument that names a template. */
    private val templateCalls = mapOf(
        "render" to 1, "TemplateResponse" to 1, "render_to_response" to 0, "render_to_string" to 0,
        "get_template" to 0, "select_template" to 0, "SimpleTemplateResponse" to 0,
    )
    /**
     * Only a non-empty first positional string without a slash counts for these calls.
     */
    private val urlCalls = setOf("reverse", "reverse_lazy", "redirect", "resolve_url")
    /**
     * Calls whose `name=` keyword argument declares a URL name.
     */
    private val patternCalls = setOf("path", "re_path", "url")

    /** Generic class-based views and the suffix of the template they render by default. */
    private val defaultSuffixes = mapOf(
        "ListView" to "_list", "DetailView" to "_detail", "CreateView" to "_form",
        "UpdateView" to "_form", "DeleteView" to "_confirm_delete",
    )
    /**
     * Group 1 is the tag word, group 2 the opening quote, and the `\2` backreference makes the
     * closing quote match it. Group 3 is the value, which may not contain quotes or newlines. For
     * `{% include "a.html" %}` it gives kind include and value a.html.
     */
    private val tag = Regex("""\{%-?\s*(extends|include|url|static)\s+(["'])([^"'\n]*)\2""")

    fun scan(relativePath: String, source: String, modelFile: (String) -> String? = { null }): List<TemplateRef> =
        if (relativePath.endsWith(".py")) scanPython(relativePath, source, modelFile) else scanTemplate(relativePath, source)

    private fun scanTemplate(file: String, source: String): List<TemplateRef> {
        // bytes[i] is the UTF-8 offset of char i, with one extra slot for the end of the text; for
        // "é{%" it is [0, 2, 3, 4].
        val bytes = IntArray(source.length + 1)
        for (i in source.indices) {
            val c = source[i]
            // Each surrogate half counts 2, so a surrogate pair totals 4 bytes.
            bytes[i + 1] = bytes[i] + if (c < '\u0080') 1 else if (c < '\u0800' || Character.isSurrogate(c)) 2 else 3
        }
        return tag.findAll(source).map { m ->
            val kind = m.groupValues[1]
            val target = when (kind) {
                "url" -> TemplateTarget.URL_NAME
                "static" -> TemplateTarget.STATIC
                else -> TemplateTarget.TEMPLATE
            }
            // The span runs from the opening quote to just past the closing quote, because the
            // match ends at that quote.
            TemplateRef(target, m.groupValues[3], file, bytes[m.groups[2]!!.range.first], bytes[m.range.last + 1], kind)
        }.toList()
    }

    private fun scanPython(file: String, source: String, modelFile: (String) -> String?): List<TemplateRef> {
        // A source that does not parse gives no references.
        val tree = SnippetUtils.tryParse("python", source) ?: return emptyList()
        return tree.root().descendants().mapNotNull { node ->
            when (node.type) {
                "string" -> stringRef(file, tree, node)
                "class_definition" -> defaultTemplate(file, tree, node, modelFile)
                else -> null
            }
        }.toList()
    }

    private fun stringRef(file: String, tree: SyntaxTree, node: SyntaxNode): TemplateRef? {
        val value = PyModule.literal(tree, node) ?: return null
        // A list or tuple of names counts as the argument itself: select_template(['a', 'b']).
        val arg = node.parent?.takeIf { it.type == "list" || it.type == "tuple" } ?: node
        val parent = arg.parent ?: return null
        fun ref(target: TemplateTarget, kind: String) =
            TemplateRef(target, value, file, node.startByte, node.endByte, kind, false, containerOf(tree, node))
        return when (parent.type) {
            "argument_list" -> {
                val callee = PyModule.lastName(tree, parent.parent?.field("function"))
                // Position counts positional arguments only, so in `render(request, 'a.html',
                // context=c)` the template is at 1. An unknown callee maps to null and never
                // equals a position.
                val position = parent.namedChildren().filter { it.type != "keyword_argument" }.indexOf(arg)
                when {
                    templateCalls[callee] == position -> ref(TemplateTarget.TEMPLATE, "render")
                    // `arg === node` keeps lists out, and the slash test leaves out paths such as
                    // `redirect('/home/')`.
                    callee in urlCalls && position == 0 && arg === node && '/' !in value && value.isNotEmpty() ->
                        ref(TemplateTarget.URL_NAME, "reverse")
                    callee == "static" && position == 0 -> ref(TemplateTarget.STATIC, "static")
                    else -> null
                }
            }
            "keyword_argument" -> when (tree.text(parent.field("name") ?: return null)) {
                "template_name" -> ref(TemplateTarget.TEMPLATE, "render")
                "name" -> if (PyModule.lastName(tree, parent.parent?.parent?.field("function")) in patternCalls) {
                    // parent.parent is the argument list and its parent the call, as in `path('',
                    // v, name='home')`.
                    ref(TemplateTarget.URL_NAME, "name")
                } else null
                else -> null
            }
            "assignment" -> if (parent.field("left")?.let(tree::text) == "template_name") ref(TemplateTarget.TEMPLATE, "render") else null
            else -> null
        }
    }

    /** A ListView/DetailView/... with `model = X` and no template_name renders `<app>/<x>_<suffix>.html`. */
    private fun defaultTemplate(file: String, tree: SyntaxTree, node: SyntaxNode, modelFile: (String) -> String?): TemplateRef? {
        // The first superclass whose last name is a known generic view picks the suffix.
        val suffix = node.field("superclasses")?.namedChildren()
            ?.firstNotNullOfOrNull { defaultSuffixes[PyModule.lastName(tree, it)] } ?: return null
        // Each body statement's first named child is kept when it is an assignment; if a name is
        // assigned twice, the later one wins in the map.
        val assigned = node.field("body")?.namedChildren().orEmpty()
            .mapNotNull { it.firstNamedChild()?.takeIf { a -> a.type == "assignment" } }
            .associate { tree.text(it.field("left")!!) to it.field("right") }
        // An explicit template_name is left to stringRef, which reports the string itself.
        if ("template_name" in assigned) return null
        val model = PyModule.lastName(tree, assigned["model"]) ?: return null
        // The app label is the folder the model's module sits in, else the views module's (for a
        // models/ or views/ package, its parent).
        val folders = (modelFile(tree.text(assigned["model"]!!)) ?: file).split('/').dropLast(1)
        val app = (if (folders.lastOrNull() in setOf("views", "models")) folders.dropLast(1) else folders).lastOrNull() ?: return null
        // The reference spans the class name, is flagged true and takes the class name as its
        // container.
        val name = node.field("name")!!
        return TemplateRef(
            TemplateTarget.TEMPLATE, "$app/${model.lowercase()}$suffix.html", file,
            name.startByte, name.endByte, "render", true, tree.text(name),
        )
    }

    /** The enclosing classes and functions, outermost first, joined with dots. */
    private fun containerOf(tree: SyntaxTree, node: SyntaxNode): String? =
        node.ancestors().filter { it.type == "function_definition" || it.type == "class_definition" }
            .mapNotNull { it.field("name")?.let(tree::text) }.toList().reversed()
            .takeIf { it.isNotEmpty() }?.joinToString(".")
}
