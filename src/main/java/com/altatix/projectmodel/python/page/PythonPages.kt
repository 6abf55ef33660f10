/*
 * Gathers a page around the template, URL pattern or view at a caret. `pageAt` dispatches by file
 * kind, and both it and `templatePage` feed `page`, which collects routes, views, templates and
 * models. `page` walks breadth-first from the starting templates and from those the views render,
 * through every extends and include. Gaps, such as unresolved views, unfound templates or shadowed
 * names, become notes rather than failures. URL and view data come from the project model that
 * `index.graph()` returns once at construction.
 */
package com.altatix.projectmodel.python.page

import com.altatix.projectmodel.python.FileIndex
import com.altatix.projectmodel.python.PyDef
import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget

/** One place of a page: [file] relative to the source root, [line] 1-based. */
data class PagePlace(val label: String, val file: String, val line: Int, val detail: String?)

/** A page of a Python web app: its URL patterns, views, templates and models. */
data class Page(
    val subject: String,
    val routes: List<PagePlace>,
    val views: List<PagePlace>,
    val templates: List<PagePlace>,
    val models: List<PagePlace>,
    val notes: List<String>,
)

/** Builds the page a template, a URL pattern or a view belongs to. */
class PythonPages(private val index: FileIndex) {
    private val project = index.graph()

    /** The page at a 1-based [line] of [file]; null when the file is no template, pattern or view. */
    fun pageAt(file: String, line: Int): Page? {
        if (!index.exists(file)) return null
        // A non-Python file is a page only when the index treats it as a template.
        if (!file.endsWith(".py")) return if (index.isTemplate(file)) templatePage(file) else null
        // Patterns match on the exact line of their path() call, so several patterns on one line
        // share a page.
        val patterns = project.urls.filter { it.file == file && it.line == line }
        if (patterns.isNotEmpty()) {
            val views = patterns.mapNotNull { it.view?.definition }.distinct()
            // A view reference that resolves to no definition is kept as a note.
            val notes = patterns.filter { it.view != null && it.view.definition == null }
                .map { "The view ${it.view!!.reference} is not defined in this project." }
            return page("URL ${patterns.first().path}", patterns, views, emptyList(), notes)
        }
        val m = index.module(file) ?: return null
        // Otherwise the line must fall inside a module-level def or class.
        val view = m.defAt(m.offsetOf(line))?.let(m::toDef) ?: return null
        val routes = project.urls.filter { it.view?.definition == view }
        // A def that nothing routes to and that renders no template is not a page.
        if (routes.isEmpty() && rendered(view).isEmpty()) return null
        return page("View ${view.name}", routes, listOf(view), emptyList(),
            if (routes.isEmpty()) listOf("No URL pattern routes to ${view.name}.") else emptyList())
    }

    private fun templatePage(file: String): Page {
        val notes = ArrayList<String>()
        val root = project.templateRoots().firstOrNull { it.holds(file) }
        // The template's name is its path relative to the first template root that holds it.
        val name = root?.let { if (it.dir.isEmpty()) file else file.removePrefix("${it.dir}/") } ?: file
        // Looking the name up as a render would shows whether another root's file shadows this
        // one. For example, two apps each holding "templates/polls/index.html" both resolve to one
        // file.
        index.filesFor(TEMPLATE_REF.copy(value = name)).firstOrNull()?.takeIf { it != file }
            ?.let { notes += "Not used for “$name”: $it is found first." }
        val views = project.viewsRendering(file)
        val users = index.referencesToFile(file).map { it.file }.filter { !it.endsWith(".py") }.distinct()
        // Non-Python files that reference it are listed only to explain why no view renders it.
        if (views.isEmpty()) notes += "No view renders $name" + if (users.isEmpty()) "." else "; ${users.joinToString()} extend or include it."
        val routes = project.urls.filter { it.view?.definition in views }
        return page("Template $name", routes, views, listOf(Triple(file, name, "this template")), notes)
    }

    private fun page(
        subject: String, routes: List<DjangoUrl>, views: List<PyDef>,
        start: List<Triple<String, String, String>>, notes: List<String>,
    ): Page {
        val allNotes = notes.toMutableList()
        // Each queue entry is (file, label, detail).
        val queue = ArrayDeque(start)
        views.forEach { view ->
            rendered(view).forEach { (ref, found) ->
                val how = if (ref.implicit) "rendered by default by ${view.name}" else "rendered by ${view.name}"
                // A reference that finds no file becomes a note and does not go into the queue.
                if (found != null) queue += Triple(found, ref.value, how) else allNotes += "The template “${ref.value}” $how is not found."
            }
        }
        // Each template brings what it extends and includes.
        val templates = LinkedHashMap<String, PagePlace>()
        while (queue.isNotEmpty()) {
            val (file, label, detail) = queue.removeFirst()
            // The first path that reaches a file fixes its label and detail; later arrivals are
            // skipped, which also ends extends/include cycles.
            if (file in templates) continue
            templates[file] = PagePlace(label, file, 1, detail)
            // An unreadable file is still listed but brings nothing further.
            val text = index.text(file) ?: continue
            index.templateRefsIn(file, text).filter { it.kind == "extends" || it.kind == "include" }.forEach { ref ->
                val how = if (ref.kind == "extends") "extended" else "included"
                // Only the file each reference finds first is followed.
                index.filesFor(ref).firstOrNull()?.let { queue += Triple(it, ref.value, "$how by $label") }
            }
        }
        return Page(
            subject,
            routes.map { PagePlace(it.path, it.file, it.line, it.qualifiedName.ifEmpty { null }) },
            views.map { PagePlace(it.name, it.file, it.line, it.kind) },
            templates.values.toList(),
            views.flatMap(::modelsOf).distinct().map { PagePlace(it.name, it.file, it.line, "model") },
            allNotes,
        )
    }

    /** The template references inside a view, each with the file it finds first. */
    private fun rendered(view: PyDef) = index.module(view.file)?.let { m ->
        val statement = m.defs[view.name] ?: return@let null
        // Only references whose byte range lies inside the view's def statement belong to it.
        index.templateRefsIn(view.file, index.text(view.file).orEmpty())
            .filter { it.target == TemplateTarget.TEMPLATE && it.start >= statement.startByte && it.end <= statement.endByte }
            .map { it to index.filesFor(it).firstOrNull() }
    }.orEmpty()

    /** The model classes a view names: `model = Question`, `Question.objects`, `models.Question`. */
    private fun modelsOf(view: PyDef): List<PyDef> {
        val m = index.module(view.file) ?: return emptyList()
        val statement = m.defs[view.name] ?: return emptyList()
        // Bare names and one-level attributes such as `Question.objects` are candidates, and each
        // distinct text is resolved against the view's file.
        return statement.descendants()
            .filter { it.type == "identifier" || it.type == "attribute" && it.field("object")?.type == "identifier" }
            .map(m::text).distinct()
            .mapNotNull { index.resolveName(view.file, it) }
            .filter { it.kind == "class" && it != view && isModel(it) }
            .toList()
    }

    /**
     * Either the file is in a models module or folder, or a base class ends with "Model", as
     * models.Model does.
     */
    private fun isModel(def: PyDef): Boolean = def.file.endsWith("models.py") || "/models/" in def.file ||
        index.module(def.file)?.bases(def.name).orEmpty().any { it.endsWith("Model") }

    private companion object {
        /**
         * Each use copies this with its own value for file lookups.
         */
        val TEMPLATE_REF = TemplateRef(TemplateTarget.TEMPLATE, "", "", 0, 0, "render")
    }
}
