/*
 * Models a Django project from an index of source files. Settings modules are found first; their
 * values give the app folders, the template and static lookup roots, and the root URLconfs, with
 * folder-name scans as the fallback when settings give none. URL patterns come from walking
 * `urlpatterns` from each root URLconf through include(), building up the route prefix and both
 * kinds of namespace along the way. Every derived list is lazy and computed once per instance:
 * `urls` needs `confs`, and `templates` and `statics` need `settings` and `apps`. `elements` and
 * `pathOf` evaluate a small subset of Python statically, with depth limits.
 */
package com.altatix.projectmodel.python.django

import app.navigation.SyntaxNode
import com.altatix.projectmodel.python.FileIndex
import com.altatix.projectmodel.python.PyDef
import com.altatix.projectmodel.python.PyModule

/**
 * The Django project read from the settings modules (TEMPLATES, STATICFILES_DIRS, INSTALLED_APPS,
 * ROOT_URLCONF) and the URLconfs they reach. Without settings, every `templates`/`static` folder
 * is a root and every urls.py no other includes is a root URLconf.
 */
class DjangoProject internal constructor(private val index: FileIndex) {

    /** A lookup folder ("" is the source root); [prefix] is a STATICFILES_DIRS (prefix, path) entry's. */
    data class Root(val dir: String, val prefix: String? = null) {
        /**
         * With a prefix, only names under "prefix/" match. For example, Root("assets", "vendor")
         * maps "vendor/x.js" to "assets/x.js", and "x.js" to null because removePrefix leaves it
         * unchanged.
         */
        fun lookup(name: String): String? {
            val rest = if (prefix == null) name else name.removePrefix("$prefix/").takeIf { it != name } ?: return null
            // An empty dir is the source root, so no leading slash is added.
            return if (dir.isEmpty()) rest else "$dir/$rest"
        }

        /**
         * The trailing slash keeps "templates" from holding "templatesx/a.html"; the source root
         * holds every file.
         */
        fun holds(file: String): Boolean = dir.isEmpty() || file.startsWith("$dir/")
        override fun toString() = dir.ifEmpty { "." }
    }

    /**
     * A cheap substring test on the raw text runs first, so only candidates get parsed. The second
     * test requires a real module-level assignment, so a key seen only in a comment or a string
     * does not count.
     */
    private val settings: List<PyModule> by lazy {
        index.files.filter { it.endsWith(".py") }
            .filter { f -> index.text(f)?.let { t -> keys.any { it in t } } == true }
            .mapNotNull { index.module(it) }.filter { m -> keys.any { it in m.assigns } }
    }

    /** App folders in INSTALLED_APPS order; Django's own apps are not in the project. */
    private val apps: List<String> by lazy {
        // Strings are collected from every settings module and de-duplicated, keeping the first
        // occurrence.
        settings.flatMap { s -> elements(s, s.assigns["INSTALLED_APPS"]).mapNotNull(s::string) }.distinct().mapNotNull { app ->
            var parts = app.split('.')
            // 'polls.apps.PollsConfig' names the config class of the app 'polls'.
            if (parts.last().first().isUpperCase()) parts = parts.dropLast(1).let { if (it.lastOrNull() == "apps") it.dropLast(1) else it }
            // Only packages count, and they yield their folder. For example,
            // "polls.apps.PollsConfig" becomes "polls", then "polls/__init__.py", then "polls";
            // names with no file in the index drop out.
            index.moduleFile(parts.joinToString("."))?.takeIf { it.endsWith("/__init__.py") }?.substringBeforeLast('/')
        }
    }

    /**
     * Roots keep their declared order (DIRS first, then app folders, engine by engine), because
     * lookups take the first root that finds a name.
     */
    private val templates: List<Root> by lazy {
        settings.flatMap { s ->
            elements(s, s.assigns["TEMPLATES"]).filter { it.type == "dictionary" }.flatMap { engine ->
                val options = engine.namedChildren().filter { it.type == "pair" }
                    .associate { s.string(it.field("key")) to it.field("value") }
                // The Jinja2 backend looks in each app's jinja2 folder instead of templates.
                val folder = if (s.string(options["BACKEND"]).orEmpty().endsWith("Jinja2")) "jinja2" else "templates"
                // APP_DIRS is compared as source text, so only the literal `True` enables the app
                // folders.
                elements(s, options["DIRS"]).mapNotNull { pathOf(s, it) }.map { Root(it) } +
                    if (options["APP_DIRS"]?.let(s::text) == "True") appFolders(folder) else emptyList()
            }
        }.distinct().ifEmpty { folders("templates") }
    }

    /**
     * Each app's static folder is appended after STATICFILES_DIRS whatever the settings say; the
     * folder scan runs only when both give nothing.
     */
    private val statics: List<Root> by lazy {
        settings.flatMap { s ->
            elements(s, s.assigns["STATICFILES_DIRS"]).mapNotNull {
                // A two-element tuple is read as (prefix, path), and the prefix is what
                // Root.lookup strips from names.
                if (it.type == "tuple") pathOf(s, it.namedChildren().getOrNull(1))?.let { dir -> Root(dir, s.string(it.namedChildren()[0])) }
                else pathOf(s, it)?.let { dir -> Root(dir) }
            }
        }.plus(appFolders("static")).distinct().ifEmpty { folders("static") }
    }

    fun templateRoots(): List<Root> = templates
    fun staticRoots(): List<Root> = statics

    private val confs: List<Pair<String, UrlConf>> by lazy {
        // An explicit ROOT_URLCONF wins, and its file may be null when the index cannot find the
        // module.
        val named = settings.mapNotNull { s -> s.string(s.assigns["ROOT_URLCONF"]) }.distinct()
        if (named.isNotEmpty()) return@lazy named.map { it to UrlConf(it, index.moduleFile(it)) }
        // Without settings, each urls.py is walked once only to fill `included`; the patterns
        // collected into the throwaway list are discarded.
        val candidates = index.files.filter { it == "urls.py" || it.endsWith("/urls.py") }
        val included = HashSet<String>()
        candidates.forEach { walk(it, "", emptyList(), emptyList(), "", emptySet(), ArrayList(), included) }
        // Fallback roots use the file path as their module name.
        candidates.filter { it !in included }.map { it to UrlConf(it, it) }
    }

    fun urlConfs(): List<Pair<String, UrlConf>> = confs

    /** Every URL pattern the root URLconfs reach, in order. */
    val urls: List<DjangoUrl> by lazy {
        val out = ArrayList<DjangoUrl>()
        // The base is the root URLconf's grandparent folder: "mysite/mysite/urls.py" gives
        // "mysite", while "mysite/urls.py" and "urls.py" both give "". Each root gets its own
        // `included` set, which the result ignores.
        confs.forEach { (_, conf) ->
            conf.file?.let { walk(it, "", emptyList(), emptyList(), it.substringBeforeLast('/', "").substringBeforeLast('/', ""), emptySet(), out, HashSet()) }
        }
        out
    }

    /** Patterns named [name] (`ns:name`), among those of the project that holds [file] if any does. */
    fun urlsNamed(name: String, file: String): List<DjangoUrl> {
        val named = urls.filter { name in it.names }
        // An empty base matches every file. When no pattern's project holds the file, all
        // same-named patterns are returned rather than none.
        return named.filter { it.base.isEmpty() || file.startsWith("${it.base}/") }.ifEmpty { named }
    }

    /** The namespaced name of the pattern named [name] in the URLconf [file]. */
    fun qualifiedName(file: String, name: String): String? =
        urls.firstOrNull { it.file == file && it.qualifiedName.substringAfterLast(':') == name }?.qualifiedName

    /** The module-level views whose template references find [file] first. */
    fun viewsRendering(file: String): List<PyDef> = index.referencesToFile(file).filter { it.file.endsWith(".py") }
        .mapNotNull { ref -> index.module(ref.file)?.let { m -> m.defAt(ref.start)?.let(m::toDef) } }.distinct()

    private fun walk(
        file: String, prefix: String, ns: List<String>, appNs: List<String>, base: String,
        seen: Set<String>, out: MutableList<DjangoUrl>, included: MutableSet<String>,
    ) {
        // `seen` grows only along the current include chain, so cycles stop, yet one module
        // included from two places yields its patterns twice, once under each prefix.
        if (file in seen) return
        // Statements are taken in source order, so a later `urlpatterns +=` appends after the
        // initial list.
        val m = index.module(file) ?: return
        m.statements.mapNotNull { it.firstNamedChild() }
            .filter { (it.type == "assignment" || it.type == "augmented_assignment") && it.field("left")?.let(m::text) == "urlpatterns" }
            .flatMap { elements(m, it.field("right")) }
            .forEach { pattern(m, it, prefix, ns, appNs, base, seen + file, out, included) }
    }

    private fun pattern(
        m: PyModule, call: SyntaxNode, prefix: String, ns: List<String>, appNs: List<String>, base: String,
        seen: Set<String>, out: MutableList<DjangoUrl>, included: MutableSet<String>,
    ) {
        val tree = m.tree ?: return
        // Only path(), re_path() and url() calls produce patterns; anything else in the list is
        // skipped.
        if (call.type != "call" || PyModule.lastName(tree, call.field("function")) !in setOf("path", "re_path", "url")) return
        val (args, kw) = arguments(m, call)
        // Only a leading "^" and a trailing "$" of this piece are stripped, so "^polls/" followed
        // by "^(?P<pk>\d+)/$" gives "polls/(?P<pk>\d+)/".
        val route = prefix + m.string(args.firstOrNull()).orEmpty().removePrefix("^").removeSuffix("$")
        // The view may be the second positional argument or `view=`.
        val target = args.getOrNull(1) ?: kw["view"]
        if (target?.type == "call" && PyModule.lastName(tree, target.field("function")) == "include") {
            val (incArgs, incKw) = arguments(m, target)
            var module = incArgs.firstOrNull()
            var app: String? = null
            // include((module, app_name)) carries the application namespace in the tuple.
            if (module?.type == "tuple") {
                app = m.string(module.namedChildren().getOrNull(1))
                module = module.namedChildren().firstOrNull()
            }
            val instance = m.string(incKw["namespace"])
            if (module?.type == "list") {
                // An inline list of patterns stays in the same module. The instance namespace is
                // preferred for `ns` and the app name for `appNs`, and nothing is added to
                // `included` or `seen`.
                val inner = ns + listOfNotNull(instance ?: app)
                elements(m, module).forEach { pattern(m, it, route, inner, appNs + listOfNotNull(app ?: instance), base, seen, out, included) }
                return
            }
            // A non-string argument must be an imported name. `from x import y` gives "x.y", a
            // relative `from . import views` gives ".views", and a plain `import a.b` gives its
            // module name.
            val dotted = m.string(module) ?: module?.let(m::text)?.let { name ->
                m.imports[name]?.let { (from, what) -> if (what == null) from else if (from.endsWith(".")) from + what else "$from.$what" }
            } ?: return
            val incFile = index.moduleFile(dotted, m.file) ?: return
            // This is recorded before the walk, so `confs` can tell that this file is reached from
            // another URLconf and is not a root.
            included += incFile
            // Without a tuple, the included module's own `app_name` supplies the application
            // namespace.
            val appName = app ?: index.module(incFile)?.let { it.string(it.assigns["app_name"]) }
            // For example, include("polls.urls", namespace="p") with app_name "polls" appends "p"
            // to ns and "polls" to appNs.
            walk(incFile, route, ns + listOfNotNull(instance ?: appName), appNs + listOfNotNull(appName ?: instance), base, seen, out, included)
            return
        }
        val name = m.string(kw["name"])
        val view = target?.let { DjangoView(m.text(it), viewOf(m, it)) }
        // With ns ["p"], appNs ["polls"] and name "detail", names is {"p:detail", "polls:detail"}
        // and the qualified name is "p:detail". An unnamed pattern gets an empty set and "".
        val names = if (name == null) emptySet() else setOf((ns + name).joinToString(":"), (appNs + name).joinToString(":"))
        out += DjangoUrl(m.file, m.line(call), "/$route", if (name == null) "" else (ns + name).joinToString(":"), view, names, base)
    }

    /** `views.index`, `views.DetailView.as_view()` → the def or class they name. */
    private fun viewOf(m: PyModule, node: SyntaxNode): PyDef? {
        var n: SyntaxNode? = node
        // `views.DetailView.as_view()` loses the call, then `.as_view`, leaving `views.DetailView`
        // to resolve.
        if (n?.type == "call") n = n.field("function")
        if (n?.type == "attribute" && n.field("attribute")?.let(m::text) == "as_view") n = n.field("object")
        if (n == null || n.type !in setOf("identifier", "attribute")) return null
        // A text still holding "(" (for example a call on a call) is not resolved.
        return m.text(n).takeIf { '(' !in it }?.let { index.resolveName(m.file, it) }
    }

    /**
     * Comments are dropped, and every argument that is not `name=value` counts as positional, in
     * order.
     */
    private fun arguments(m: PyModule, call: SyntaxNode): Pair<List<SyntaxNode>, Map<String, SyntaxNode?>> {
        val all = call.field("arguments")?.namedChildren().orEmpty().filter { it.type != "comment" }
        return all.filter { it.type != "keyword_argument" } to
            all.filter { it.type == "keyword_argument" }.associate { m.text(it.field("name")!!) to it.field("value") }
    }

    /** The items of a list or tuple, of `a + b`, or of a module-level name bound to one. */
    private fun elements(m: PyModule, node: SyntaxNode?, depth: Int = 0): List<SyntaxNode> = when (node?.type) {
        "list", "tuple" -> node.namedChildren().filter { it.type != "comment" }
        "binary_operator" -> elements(m, node.field("left"), depth) + elements(m, node.field("right"), depth)
        "identifier" -> if (depth < 3) elements(m, m.assigns[m.text(node)], depth + 1) else emptyList()
        else -> emptyList()
    }

    /** Each app's [folder] that holds files. */
    private fun appFolders(folder: String): List<Root> =
        apps.map { Root("$it/$folder") }.filter { root -> index.files.any { root.holds(it) } }

    /** Every folder named [name] in the project, in path order. */
    private fun folders(name: String): List<Root> = index.files.mapNotNull { f ->
        val parts = f.split('/')
        // The first folder segment equal to the name cuts the path:
        // "app/templates/x/templates/a.html" gives "app/templates". The file name itself is never
        // matched.
        parts.dropLast(1).indexOf(name).takeIf { it >= 0 }?.let { parts.take(it + 1).joinToString("/") }
    }.distinct().sorted().map { Root(it) }

    /**
     * A settings value as a folder relative to the source root: `__file__`, Path(...), `.parent`,
     * `.resolve()`, `/`, os.path.join/dirname/abspath, module-level names and plain strings
     * (taken from the folder holding the settings package); null when unknown or outside.
     */
    private fun pathOf(m: PyModule, node: SyntaxNode?, depth: Int = 0): String? {
        // The depth limit ends self-referential chains such as a name bound to an expression using
        // itself.
        if (node == null || depth > 8) return null
        val tree = m.tree ?: return null
        // `up` gives the parent folder: "a/b" becomes "a", "a" becomes "" (the source root), and
        // empty or null becomes null, meaning the path is outside.
        fun up(p: String?) = if (p.isNullOrEmpty()) null else p.substringBeforeLast('/', "")
        return when (node.type) {
            "string" -> m.string(node)?.takeIf { !it.startsWith("/") }
                ?.let { join(up(m.file.substringBeforeLast('/', "")) ?: "", it) }
            "identifier" -> if (m.text(node) == "__file__") m.file else pathOf(m, m.assigns[m.text(node)], depth + 1)
            "parenthesized_expression" -> pathOf(m, node.firstNamedChild(), depth + 1)
            "attribute" -> if (m.text(node.field("attribute")!!) == "parent") up(pathOf(m, node.field("object"), depth + 1)) else null
            "binary_operator" -> if (node.field("operator")?.let(m::text) != "/") null else
                pathOf(m, node.field("left"), depth + 1)?.let { left -> m.string(node.field("right"))?.let { join(left, it) } }
            "call" -> {
                // `.resolve()` and similar methods have no arguments, so the receiver carries the
                // path. Path(x) and abspath(x) take it from their first argument instead.
                val function = node.field("function")
                val receiver = function?.takeIf { it.type == "attribute" }?.field("object")
                val args = node.field("arguments")?.namedChildren().orEmpty()
                val first = args.firstOrNull()
                // A join whose pieces are not all string literals gives null. For example,
                // os.path.join(BASE_DIR, "templates") with BASE_DIR "mysite" gives
                // "mysite/templates".
                when (PyModule.lastName(tree, function)) {
                    "Path", "PurePath", "str", "resolve", "absolute", "abspath", "realpath", "normpath", "fspath" ->
                        pathOf(m, first ?: receiver, depth + 1)
                    "dirname" -> up(pathOf(m, first, depth + 1))
                    "join" -> args.drop(1).fold(pathOf(m, first, depth + 1)) { acc, a -> acc?.let { p -> m.string(a)?.let { join(p, it) } } }
                    "joinpath" -> args.fold(pathOf(m, receiver, depth + 1)) { acc, a -> acc?.let { p -> m.string(a)?.let { join(p, it) } } }
                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * Normalises the joined path; going above the source root gives null. For example,
     * join("mysite", "../static") gives "static", and join("", "..") gives null.
     */
    private fun join(base: String, rest: String): String? {
        val parts = ArrayList<String>()
        for (part in "$base/$rest".split('/')) when (part) {
            "", "." -> {}
            ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
            else -> parts += part
        }
        // No parts left yields "", the source root.
        return parts.joinToString("/")
    }

    private companion object {
        /**
         * These keys serve both the text prefilter and the assignment check when picking settings
         * modules.
         */
        val keys = listOf("INSTALLED_APPS", "ROOT_URLCONF", "TEMPLATES", "STATICFILES_DIRS")
    }
}
