package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.bazel.BzlAt
import com.altatix.navigation.structure.bazel.BzlIdentRef
import com.altatix.navigation.structure.bazel.BzlLoadBinding
import com.altatix.navigation.structure.bazel.BzlPathRef
import com.altatix.navigation.structure.bazel.BzlRuleDecl
import com.altatix.navigation.structure.bazel.BzlSymbolDecl
import com.altatix.navigation.structure.bazel.BzlTargetRef
import java.nio.file.Files
import java.nio.file.Path

/**
 * Structure for Bazel (`BUILD` / `*.bzl` / `WORKSPACE` / `MODULE.bazel`).
 * Supported combinations:
 * - target label ↔ BUILD declaration / references; open the BUILD file;
 * - `load("//pkg:f.bzl", "sym")` ↔ symbol usages;
 * - file load → the file, loads of the file;
 * - Starlark symbol/function/macro ↔ usages (same file + load() elsewhere);
 * - helper path string → resolved file/wildcard;
 * - Go to Definition follows the thing itself (label → BUILD/file, symbol → declaration,
 *   path string → the file).
 */
class BazelStructureProvider : StructureProvider {

    override val title: String get() = "Bazel"

    /**
     * Only the destination's file name is checked, so any jump into a Bazel file counts as staying
     * in this provider.
     */
    override fun handlesFile(root: Path, file: Path): Boolean =
        isBazelFile(file.fileName.toString())

    override fun accepts(input: StructureInput): Boolean = super.accepts(input)

    /** Go to Definition: follows the thing under the caret to where it is declared or stored. */
    override fun analyze(input: StructureInput): StructureAnswer {
        // Each request builds a new index, so nothing parsed for one call carries over to the
        // next.
        val index = BuildFileIndex(
            workspaceRoot = input.sourcePath, extraBuildPath = input.targetPath, fileReader = input.pathIndex
        )
        val file = index.loadPackage(input.targetPath)
            ?: return StructureAnswer.withMessage(NOT_A_TARGET)
        val at = file.findAt(input.offset)
            ?: return StructureAnswer.withMessage(NOT_A_TARGET)
        return when (at) {
            is BzlAt.RuleDecl -> findRuleReferences(index, at.rule)
            is BzlAt.SymbolDecl -> findSymbolUsages(index, file, at.sym)
            is BzlAt.LoadFile -> resolveLoadPath(index, file, at.label)
            is BzlAt.LoadSymbol -> resolveLoadBinding(index, file, at.binding)
            is BzlAt.TargetRef -> resolveTargetRef(index, file, at.ref)
            is BzlAt.IdentRef -> resolveIdentRef(index, file, at.ref)
            is BzlAt.PathRef -> resolvePathRef(file, at.ref)
        }
    }

    /** Find Usages: lists the other occurrences of the thing under the caret. */
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val index = BuildFileIndex(
            workspaceRoot = input.sourcePath, extraBuildPath = input.targetPath, fileReader = input.pathIndex
        )
        val file = index.loadPackage(input.targetPath)
            ?: return StructureAnswer.withMessage(NOT_A_TARGET)
        val at = file.findAt(input.offset)
            ?: return StructureAnswer.withMessage(NOT_A_TARGET)
        return when (at) {
            is BzlAt.RuleDecl -> findRuleReferences(index, at.rule)
            is BzlAt.SymbolDecl -> findSymbolUsages(index, file, at.sym)
            // A load path string: every load() of that file.
            is BzlAt.LoadFile -> findFileLoads(index, file, at.label)
            // A loaded symbol: usages of its declaration in the loaded .bzl.
            is BzlAt.LoadSymbol -> {
                // Unlike resolveLoadBinding, this gives a message instead of opening the file when
                // the exported name has no declaration, because usages need a declaration to
                // search from.
                val path = index.resolveLabelFile(file.path, at.binding.bzlLabel)
                    ?: return StructureAnswer.withMessage("Could not find ${at.binding.bzlLabel} in this workspace.")
                val target = index.loadPackage(path)
                    ?: return StructureAnswer.withMessage("Could not parse ${at.binding.bzlLabel}.")
                val decl = target.symbolDecls.firstOrNull { it.name == at.binding.exportedName }
                    ?: return StructureAnswer.withMessage(
                        "No symbol “${at.binding.exportedName}” in ${at.binding.bzlLabel}."
                    )
                // The search runs in the loaded file, not the caret's file, so that file's own
                // references and every other importer are found.
                findSymbolUsages(index, target, decl)
            }
            // A label: references of the BUILD rule it names.
            is BzlAt.TargetRef -> findRuleReferences(
                index, index.findRule(file.path, at.ref.label)
                    ?: return StructureAnswer.withMessage("No Bazel target “${at.ref.label}” was found in this workspace.")
            )
            // A symbol: usages of its declaration (local, or in the loaded .bzl).
            is BzlAt.IdentRef -> {
                // A local declaration shadows a load() binding of the same name, which is the same
                // order resolveIdentRef uses for Go to Definition.
                val local = file.symbolDecls.firstOrNull { it.name == at.ref.name }
                if (local != null) return findSymbolUsages(index, file, local)
                val binding = file.loadBindings.firstOrNull { it.localName == at.ref.name }
                    ?: return StructureAnswer.withMessage("No Bazel symbol “${at.ref.name}” was found.")
                val path = index.resolveLabelFile(file.path, binding.bzlLabel)
                    ?: return StructureAnswer.withMessage("Could not find ${binding.bzlLabel} in this workspace.")
                val target = index.loadPackage(path)
                    ?: return StructureAnswer.withMessage("Could not parse ${binding.bzlLabel}.")
                val decl = target.symbolDecls.firstOrNull { it.name == binding.exportedName }
                    ?: return StructureAnswer.withMessage(
                        "No symbol “${binding.exportedName}” in ${binding.bzlLabel}."
                    )
                findSymbolUsages(index, target, decl)
            }
            // Path strings have no usages of their own.
            is BzlAt.PathRef -> StructureAnswer.withMessage(
                "Find Usages follows targets and Starlark symbols; Go to Definition opens “${at.ref.path}”."
            )
        }
    }

    /** Go to Definition of a target label: the BUILD rule declaring it, or the file it names. */
    private fun resolveTargetRef(
        index: BuildFileIndex, file: BzlFileIndex, ref: BzlTargetRef
    ): StructureAnswer {
        // A BUILD declaration (jump to the rule call itself)?
        val rule = index.findRule(file.path, ref.label)
        if (rule != null) {
            // The declaring BUILD file is loaded for its source, so the rule's span can be turned
            // into a position.
            val built = index.loadPackage(rule.file)
                ?: return StructureAnswer.withMessage("Could not read ${rule.file}.")
            return StructureAnswer(
                listOf(built.source.toHit(
                    rule.file, rule.span, rule.ruleKind, "${rule.ruleKind}(name = \"${rule.name}\")"
                ))
            )
        }
        // A label that points at a file (`//pkg:file.bzl`): open that file.
        val labelFile = index.resolveLabelPath(file.path, ref.label)
        // This is reached only when no rule of that name exists, so a rule wins over a file with
        // the same label.
        if (labelFile != null) {
            // An unreadable file still yields a hit at offset 0, using empty text.
            val source = index.fileReader.readText(labelFile).orEmpty()
            return StructureAnswer(
                listOf(SpanLocator(source).toHit(labelFile, Span(0, 0), "file", ref.label))
            )
        }
        return StructureAnswer.withMessage("No Bazel target “${ref.label}” was found in this workspace.")
    }

    /** A load path string → the loaded file itself. */
    private fun resolveLoadPath(
        index: BuildFileIndex, file: BzlFileIndex, label: String
    ): StructureAnswer {
        val path = index.resolveLabelFile(file.path, label)
            ?: return StructureAnswer.withMessage(
                "Starlark file “$label” was not found in this workspace (it may come from an external repository)."
            )
        val target = index.loadPackage(path)
            ?: return StructureAnswer.withMessage("Could not read “$label”.")
        return StructureAnswer(
            listOf(target.source.toHit(path, Span(0, 0), "file", label))
        )
    }

    /** The caret sits on one name of a load list: its declaration in the loaded `.bzl`, or that file. */
    private fun resolveLoadBinding(
        index: BuildFileIndex, file: BzlFileIndex, binding: BzlLoadBinding
    ): StructureAnswer {
        val path = index.resolveLabelFile(file.path, binding.bzlLabel)
            ?: return StructureAnswer.withMessage(
                "Starlark file “${binding.bzlLabel}” was not found in this workspace."
            )
        val target = index.loadPackage(path)
            ?: return StructureAnswer.withMessage("Could not parse “${binding.bzlLabel}”.")
        // When the loaded file has no declaration of the name, the result falls back to the top of
        // that file rather than failing.
        val decl = target.symbolDecls.firstOrNull { it.name == binding.exportedName }
            ?: return StructureAnswer(
                listOf(target.source.toHit(path, Span(0, 0), "file", "${binding.exportedName} in ${binding.bzlLabel}"))
            )
        return StructureAnswer(
            listOf(target.source.toHit(path, decl.span, decl.kind, "${decl.kind} ${decl.name}"))
        )
    }

    /** Go to Definition of an identifier: a local declaration, else the load() binding it comes from. */
    private fun resolveIdentRef(
        index: BuildFileIndex, file: BzlFileIndex, ref: BzlIdentRef
    ): StructureAnswer {
        val local = file.symbolDecls.firstOrNull { it.name == ref.name }
        if (local != null) {
            return StructureAnswer(
                listOf(file.source.toHit(file.path, local.span, local.kind, "${local.kind} ${local.name}"))
            )
        }
        val binding = file.loadBindings.firstOrNull { it.localName == ref.name }
        if (binding != null) return resolveLoadBinding(index, file, binding)
        return StructureAnswer.withMessage(
            "No Starlark symbol “${ref.name}” was found in this file or its load() statements."
        )
    }

    /** A path string → the file of this package it names, or the files a glob pattern matches. */
    private fun resolvePathRef(file: BzlFileIndex, ref: BzlPathRef): StructureAnswer {
        val fileDir = file.path.parent
        if (!PackageFinder.containsWildcard(ref.path)) {
            val target = fileDir.resolve(ref.path).normalize()
            // Normalizing before the startsWith check means a path such as "../other/x" that
            // climbs out of the package directory is rejected, and isRegularFile turns away
            // directories as well as missing files.
            return if (target.startsWith(fileDir) && Files.isRegularFile(target)) {
                StructureAnswer(listOf(toHit(fileDir, target)))
            } else StructureAnswer.withMessage(
                "“${ref.path}” is no file of this package."
            )
        }
        // At most 500 matches are returned, so a broad pattern cannot flood the result list.
        val hits = PackageFinder.findFiles(fileDir, listOf(ref.path), ref.excludes, limit = 500)
        if (hits.isEmpty()) {
            // Explain the one surprising case: the static portion of the glob
            // climbs into a subdirectory that is a package of its own, which
            // `glob()` never enters.
            val staticRoot = fileDir.resolve(PackageFinder.wildcardPrefix(ref.path))
                .normalize()
            // The hint is added only when the static prefix is a strict subdirectory of this
            // package that has its own BUILD file. An empty or climbing prefix gives no hint.
            val hint = if (
                staticRoot != fileDir && staticRoot.startsWith(fileDir)
                && PackageFinder.hasBuildFile(staticRoot)
            ) " ${fileDir.relativize(staticRoot)} is a package of its own, which a glob does not enter." else ""
            return StructureAnswer.withMessage(
                "“${ref.path}” matches no file of this package.$hint"
            )
        }
        return StructureAnswer(hits.map { toHit(fileDir, it) })
    }

    private fun toHit(base: Path, target: Path): StructureHit {
        // The label is the path relative to the package directory.
        val relative = base.relativize(target)
        return StructureHit(
            target, 0, 0, 0, 0,
            "file", relative.joinToString("/"), null, "",
        )
    }

    /** `name = "pkg_test"` declaration → all BUILD label references across the index. */
    private fun findRuleReferences(
        index: BuildFileIndex, rule: BzlRuleDecl
    ): StructureAnswer {
        // Each reference is normalized against the file it sits in, because a relative label like
        // `:x` names a different target in each package.
        val label = index.toLabel(rule.file, rule.name)
        val hits = index.allPackages.flatMap { file ->
            file.targetRefs.filter { index.normalizeLabel(file.path, it.label) == label }
                .map { file.source.toHit(file.path, it.span, "reference", null, it.container) }
        }
        return if (hits.isEmpty()) StructureAnswer.withMessage(
            "No BUILD file references target “$label”."
        ) else StructureAnswer(hits)
    }

    /**
     * Symbol declaration ↔ its usages: identifier refs of the same file plus load()
     * bindings (and their usages) in other .bzl/BUILD files importing the symbol.
     */
    private fun findSymbolUsages(
        index: BuildFileIndex, file: BzlFileIndex, decl: BzlSymbolDecl
    ): StructureAnswer {
        val hits = mutableListOf<StructureHit>()
        file.identRefs.filter { it.name == decl.name }
            .forEach { hits += file.source.toHit(file.path, it.span, "reference", null, it.container) }
        for (other in index.allPackages) {
            // The declaring file's own identifier refs were collected above. Skipping it here
            // keeps them from being counted twice.
            if (other.path == file.path) continue
            // The name is filtered first and the label resolved second, since two .bzl files may
            // export the same name. Only bindings whose label resolves to the declaring file
            // count.
            other.loadBindings.filter { it.exportedName == decl.name }
                .filter { index.resolveLabelFile(other.path, it.bzlLabel) == file.path }
                .forEach { binding ->
                    hits += other.source.toHit(other.path, binding.symbolSpan, "reference", null, "load")
                    // Usages in the importing file are matched by localName, because a load() can
                    // bind the symbol under an alias.
                    other.identRefs.filter { it.name == binding.localName }
                        .forEach { hits += other.source.toHit(other.path, it.span, "reference", null, it.container) }
                }
        }
        return if (hits.isEmpty()) StructureAnswer.withMessage(
            "No usages of “${decl.name}” were found in this workspace."
        ) else StructureAnswer(hits)
    }

    /** Find Usages of a loaded file: every load() of it across the index. */
    private fun findFileLoads(
        index: BuildFileIndex, file: BzlFileIndex, label: String
    ): StructureAnswer {
        val target = index.resolveLabelFile(file.path, label)
            ?: return StructureAnswer.withMessage(
                "Starlark file “$label” was not found in this workspace."
            )
        val hits = mutableListOf<StructureHit>()
        for (pkg in index.allPackages) for ((labelText, span) in pkg.loadFiles) {
            // Each load label is resolved against the package it appears in before comparing
            // paths, so relative and absolute spellings of the same file both match.
            if (index.resolveLabelFile(pkg.path, labelText) == target) {
                hits += pkg.source.toHit(pkg.path, span, "reference", null, "load")
            }
        }
        return if (hits.isEmpty()) StructureAnswer.withMessage("No file loads “$label”.")
        else StructureAnswer(hits)
    }

    companion object {
        private val BUILD_FILE_NAMES = setOf(
            "BUILD", "BUILD.bazel", "WORKSPACE", "WORKSPACE.bazel", "MODULE.bazel"
        )

        /** Builtin names that look like calls but are not symbols the user defined. */
        private val BUILTIN_NAMES = setOf(
            "load", "package", "licenses", "exports_files", "package_group",
            "workspace", "glob", "select"
        )

        private const val NOT_A_TARGET =
            "Put the caret on a Bazel target label (\"//pkg:target\", \":target\"), a load() path or symbol, or a Starlark function."

        /**
         * The set is exposed only through this read-only getter.
         */
        val builtinNames: Set<String> get() = BUILTIN_NAMES

        /**
         * The ".bzl" suffix matches in any case, but the BUILD and WORKSPACE names must match
         * exactly.
         */
        fun isBazelFile(name: String): Boolean =
            name in BUILD_FILE_NAMES || name.endsWith(".bzl", ignoreCase = true)

        /**
         * Splits a label into (package, name): `//pkg:name`, `//pkg` (name = last path segment)
         * or `:name` (in [currentPackage]). External (`@repo`) and malformed labels give null.
         */
        fun parseLabel(label: String, currentPackage: String): Pair<String, String>? {
            // External-repository labels are never resolved, so callers get null rather than a
            // guessed local package.
            if (label.startsWith("@")) return null
            return if (label.startsWith("//")) {
                val rest = label.removePrefix("//")
                if (rest.contains(':')) {
                    // `//a/b/:c` gives ("a/b", "c"). `//:c` gives an empty package, which is
                    // allowed here because it names the root package.
                    val pkg = rest.substringBefore(':').trim('/')
                    val name = rest.substringAfter(':')
                    if (name.isEmpty()) null else pkg to name
                } else {
                    val pkg = rest.trim('/')
                    // `//a/b` gives ("a/b", "b"). A bare `//` leaves an empty package and is
                    // refused, unlike `//:c`.
                    val name = pkg.substringAfterLast('/')
                    if (pkg.isNotEmpty() && name.isNotEmpty()) pkg to name else null
                }
            } else if (label.startsWith(":")) {
                val name = label.removePrefix(":")
                // A relative `:name` takes the caller's package as its own, and an empty name
                // after the colon is refused.
                if (name.isEmpty()) null else currentPackage to name
            } else {
                // Anything else, such as a plain file name like "x.txt", is not treated as a label
                // and gives null.
                null
            }
        }
    }
}
