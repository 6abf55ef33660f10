package com.altatix.projectmodel.python

import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateRefScanner
import com.altatix.projectmodel.python.template.TemplateTarget

/**
 * The project's files (relative to the source root, with `/`) and what they say about a Django
 * project: template and static lookup, URL patterns, and the references between them. Built per
 * request; [read] gives a file's text or null.
 */
class FileIndex(val files: List<String>, private val read: (String) -> String?) {
    private val fileSet = files.toHashSet()
    private val texts = HashMap<String, String?>()
    private val modules = HashMap<String, PyModule?>()
    private val moduleFiles = HashMap<String, String>()
    private val project by lazy { DjangoProject(this) }

    fun exists(file: String): Boolean = file in fileSet

    fun text(file: String): String? = if (file in texts) texts[file] else read(file).also { texts[file] = it }

    fun module(file: String): PyModule? = if (file in modules) modules[file] else
        (if (file.endsWith(".py")) text(file)?.let { PyModule(file, it) } else null).also { modules[file] = it }

    fun graph(): DjangoProject = project

    /** Files a template or static reference may name, in lookup order: the first wins. */
    fun filesFor(ref: TemplateRef): List<String> = when (ref.target) {
        TemplateTarget.TEMPLATE -> project.templateRoots()
        TemplateTarget.STATIC -> project.staticRoots()
        TemplateTarget.URL_NAME -> emptyList()
    }.mapNotNull { it.lookup(ref.value) }.filter(::exists).distinct()

    fun urlsNamedIn(name: String, file: String): List<DjangoUrl> = project.urlsNamed(name, file)

    fun urlConfs() = project.urlConfs()

    /** The references in [file] with text [source]; a pattern's own `name=` gets its namespaces. */
    fun templateRefsIn(file: String, source: String): List<TemplateRef> =
        TemplateRefScanner.scan(file, source) { resolveName(file, it)?.file }.map { ref ->
            if (ref.kind != "name") ref else project.qualifiedName(file, ref.value)?.let { ref.copy(value = it) } ?: ref
        }

    private val allRefs: List<TemplateRef> by lazy {
        files.filter(::isScanned).flatMap { file -> text(file)?.let { templateRefsIn(file, it) }.orEmpty() }
    }

    /** Every use of the patterns [name] reaches from [file], under any of their names (patterns' own `name=` excluded). */
    fun referencesToUrlName(name: String, file: String): List<TemplateRef> {
        val urls = urlsNamedIn(name, file)
        return allRefs.filter { it.target == TemplateTarget.URL_NAME && it.kind != "name" }
            .filter { urlsNamedIn(it.value, it.file).any(urls::contains) }
    }

    /** The views and templates that render, extend or include [file]: references that find it first. */
    fun referencesToFile(file: String): List<TemplateRef> =
        allRefs.filter { it.target == TemplateTarget.TEMPLATE && filesFor(it).firstOrNull() == file }

    /** Whether [file] is a template: a template-named file, or one in a template folder. */
    fun isTemplate(file: String): Boolean {
        return isTemplateName(file.substringAfterLast('/')) || project.templateRoots().any { it.holds(file) }
    }

    private fun isScanned(file: String): Boolean {
        val name = file.substringAfterLast('/')
        return name.endsWith(".py") || isTemplateName(name) ||
            isHtmlName(name) && ("/$file").contains("/templates/") || isTemplate(file)
    }

    /**
     * The file of a dotted module, a package before a module: relative (leading dots) to [from],
     * else from the source root, else found by path suffix.
     */
    fun moduleFile(dotted: String, from: String? = null): String? {
        val dots = dotted.takeWhile { it == '.' }.length
        val path = dotted.drop(dots).replace('.', '/')
        val candidates = listOf("$path/__init__.py", "$path.py").map { it.removePrefix("/") }
        if (dots > 0) {
            var dir = from?.substringBeforeLast('/', "") ?: return null
            repeat(dots - 1) { dir = dir.substringBeforeLast('/', "") }
            return candidates.map { if (dir.isEmpty()) it else "$dir/$it" }.firstOrNull(::exists)
        }
        if (path.isEmpty()) return null
        return moduleFiles.getOrPut(path) {
            candidates.firstOrNull(::exists)
                ?: candidates.firstNotNullOfOrNull { c -> files.filter { it.endsWith("/$c") }.minByOrNull { it.length } }.orEmpty()
        }.ifEmpty { null }
    }

    /**
     * The definition a dotted name in [file] stands for, following imports (and re-exports, a
     * few levels deep): `views.index` with `from . import views` → `def index` in views.py.
     */
    fun resolveName(file: String, dotted: String, depth: Int = 0): PyDef? {
        val m = module(file) ?: return null
        val parts = dotted.split('.')
        if (parts.size == 1) m.def(parts[0])?.let { return it }
        val (module, name) = m.imports[parts[0]] ?: return null
        var current: String
        var rest: List<String>
        val whole = if (name == null) null else moduleFile(if (module.endsWith(".")) module + name else "$module.$name", file)
        if (whole != null || name == null) {
            current = whole ?: moduleFile(module, file) ?: return null
            rest = parts.drop(1)
        } else {
            current = moduleFile(module, file) ?: return null
            rest = listOf(name) + parts.drop(1)
        }
        while (rest.size > 1 && current.endsWith("__init__.py")) {
            current = moduleFile(".${rest[0]}", current) ?: break
            rest = rest.drop(1)
        }
        if (rest.isEmpty() || depth > 4) return null
        return module(current)?.def(rest[0]) ?: resolveName(current, rest.joinToString("."), depth + 1)
    }

    companion object {
        private val templateExtensions = listOf(".jinja", ".jinja2", ".j2", ".djhtml", ".dtl")

        fun isTemplateName(name: String): Boolean = templateExtensions.any { name.endsWith(it) }

        fun isHtmlName(name: String): Boolean = name.endsWith(".html") || name.endsWith(".htm")
    }
}
