/*
 * Answers caret navigation inside Makefiles: given a file and an offset, it finds which parsed
 * element covers that offset and replies with declaration or usage locations, or with a message. A
 * per-request MakefileIndex reads and parses each Makefile at most once into span lists and caches
 * them by path. It lazily gathers the related Makefiles by following includes from the opened
 * file, and for a .mk file it also adds the files that include it. Both entry points test element
 * kinds in a fixed order, so where spans could overlap, the earlier kind wins.
 */
package com.altatix.navigation.structure.makefile

import app.navigation.SnippetUtils
import app.navigation.SpanLocator
import app.navigation.StructureInput
import app.navigation.StructureProvider
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path

class MakefileNavigator : StructureProvider {
    override val title: String = "Makefile"

    /**
     * Decided from the file name alone, through the same isMakefile test that filters the path
     * index when includers are gathered.
     */
    override fun handlesFile(root: Path, file: Path): Boolean = isMakefile(file.fileName.toString())

    /**
     * Goes from a use to its declaration. A variable reference is checked before prerequisites,
     * and prerequisite words containing '$' are never recorded, so in `app: $(OBJS)` the caret on
     * OBJS always resolves as a variable.
     */
    override fun analyze(input: StructureInput): StructureAnswer {
        val index = MakefileIndex(input)
        // A null here only means the text could not be read; a parse failure still yields an empty
        // ParsedMakefile, which falls through to the final message.
        val parsed = index.parseFile(input.targetPath)
            ?: return StructureAnswer.withMessage(
                "Nothing to follow here. Put the caret on a target, prerequisite, \$(VAR) reference, or include path."
            )
        val offset = input.offset

        parsed.includes.firstOrNull { it.span.contains(offset) }?.let { include ->
            val path = index.resolveInclude(parsed.path, include.target)
                ?: return StructureAnswer.withMessage(
                    "Included Makefile \"${include.target}\" was not found inside the opened folder."
                )
            val child = index.parseFile(path)
                ?: return StructureAnswer.withMessage("Could not read included Makefile \"${include.target}\".")
            // The hit points at the start of the included file, Span(0, 0), labelled with its path
            // relative to the source root.
            return StructureAnswer(listOf(child.document.toHit(path, Span(0, 0), "include", index.relativePath(path))))
        }

        parsed.variableRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            val declarations =
                index.allMakefiles.flatMap { file -> file.variables.filter { it.name == ref.name }.map { file to it } }
            return if (declarations.isEmpty()) {
                StructureAnswer.withMessage("Variable \"${ref.name}\" is not assigned in this Makefile or its includes.")
            } else StructureAnswer(declarations.map { (file, decl) -> file.variableHit(decl) })
        }

        parsed.prerequisites.firstOrNull { it.span.contains(offset) }?.let { prereq ->
            val dependencies =
                index.allMakefiles.flatMap { file -> file.targets.filter { it.name == prereq.name }.map { file to it } }
            if (dependencies.isNotEmpty()) {
                return StructureAnswer(dependencies.map { (file, decl) -> file.targetHit(decl) })
            }

            // With no rule for the prerequisite, it is tried as a file, first next to the Makefile
            // and then under the source root; for example `app: main.c` opens main.c.
            val file = index.resolveTarget(parsed.path, prereq.name)
            if (file != null) {
                // A file that resolves but cannot be read falls through to the not-found message.
                input.pathIndex.readText(file)?.let { SpanLocator(it) }
                    ?.let { return StructureAnswer(listOf(it.toHit(file, Span(0, 0), "file", index.relativePath(file)))) }
            }
            return StructureAnswer.withMessage("No target or file named \"${prereq.name}\" was found.")
        }

        // On a target the direction is reversed: the answer lists the rules that name it as a
        // prerequisite.
        parsed.targets.firstOrNull { it.span.contains(offset) }?.let { target ->
            val usages = index.prerequisitesOf(target.name)
            return if (usages.isEmpty()) {
                StructureAnswer.withMessage("No rule depends on target \"${target.name}\".")
            } else StructureAnswer(usages)
        }

        parsed.variables.firstOrNull { it.span.contains(offset) }?.let { variable ->
            val references = index.referencesOf(variable.name)
            return if (references.isEmpty()) {
                StructureAnswer.withMessage("Nothing references variable \"${variable.name}\".")
            } else StructureAnswer(references)
        }

        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on a target, prerequisite, \$(VAR) reference, or include path."
        )
    }

    /**
     * Only looks for usages. A target or a prerequisite leads to the rules depending on that name,
     * and an assignment or a reference leads to all references of that variable. Include paths are
     * not handled here.
     */
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val index = MakefileIndex(input)
        val parsed = index.parseFile(input.targetPath)
            ?: return StructureAnswer.withMessage(
                "Nothing to follow here. Put the caret on a target, prerequisite, \$(VAR) reference, or include path."
            )
        val offset = input.offset

        val targetName =
            parsed.targets.firstOrNull { it.span.contains(offset) }?.name
                ?: parsed.prerequisites.firstOrNull { it.span.contains(offset) }?.name

        targetName?.let { target ->
            val usages = index.prerequisitesOf(target)
            return if (usages.isEmpty()) {
                StructureAnswer.withMessage("No rule depends on target \"$target\".")
            } else StructureAnswer(usages)
        }

        val variableName =
            parsed.variables.firstOrNull { it.span.contains(offset) }?.name
                ?: parsed.variableRefs.firstOrNull { it.span.contains(offset) }?.name

        variableName?.let { variable ->
            val references = index.referencesOf(variable)
            return if (references.isEmpty()) {
                StructureAnswer.withMessage("Nothing references variable \"$variable\".")
            } else StructureAnswer(references)
        }

        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on a target, prerequisite, \$(VAR) reference, or include path."
        )
    }

    companion object {
        fun isMakefile(name: String): Boolean = Language.from(name) { "" } == Language.MAKE

        /**
         * Matches a dot followed only by capitals and underscores, such as .PHONY or
         * .DEFAULT_GOAL; .venv does not match because of its lowercase letters.
         */
        private val SPECIAL_TARGET = Regex("^\\.[A-Z_]+$")
    }

    /**
     * Lives for one analyze call. collectMakefiles depends on parseFile filling parsedFiles,
     * because its result is read back from that map.
     */
    private class MakefileIndex(private val context: StructureInput) {
        private val parsedFiles = mutableMapOf<Path, ParsedMakefile>()

        fun resolveInclude(path: Path, name: String): Path? =
            listOf(path.parent.resolve(name).normalize(), context.sourcePath.resolve(name).normalize())
                .firstOrNull { it.startsWith(context.sourcePath) && Files.isRegularFile(it) }

        /**
         * Prerequisite files follow the same lookup and containment rule as includes.
         */
        fun resolveTarget(path: Path, name: String): Path? = resolveInclude(path, name)

        /**
         * Backslashes become '/', so hit labels look the same on every platform.
         */
        fun relativePath(path: Path): String = context.sourcePath.relativize(path).toString().replace('\\', '/')

        fun parseFile(path: Path): ParsedMakefile? {
            // Only successful parses are cached; an unreadable path is read again on the next
            // call.
            parsedFiles[path]?.let { return it }
            val document = SpanLocator(context.pathIndex.readText(path) ?: return null)
            return parse(path, document).also { parsedFiles[path] = it }
        }

        fun prerequisitesOf(name: String): List<StructureHit> =
            allMakefiles.flatMap { file ->
                file.prerequisites
                    .filter { it.name == name }
                    .map { file.document.toHit(file.path, it.span, if (it.container == ".PHONY") "phony" else "prerequisite", container = it.container) }
            }

        fun referencesOf(name: String): List<StructureHit> =
            allMakefiles.flatMap { file ->
                file.variableRefs
                    .filter { it.name == name }
                    .map { file.document.toHit(file.path, it.span, "reference", container = it.container) }
            }

        /**
         * Built on first access and reused by every later lookup in the same request.
         */
        val allMakefiles: List<ParsedMakefile> by lazy { collectMakefiles() }

        // Follows includes from the target file; for a .mk file, also adds makefiles that include it.
        private fun collectMakefiles(): List<ParsedMakefile> {
            // The insertion-ordered set lists the opened file first, then included files breadth
            // first; it also stops include cycles, because a path already added is skipped.
            val visited = linkedSetOf<Path>()
            val queue = ArrayDeque<Path>().apply { add(context.targetPath) }
            while (queue.isNotEmpty()) {
                val current = queue.removeFirst()
                if (!visited.add(current)) continue
                // An unreadable path stays in visited but is dropped at the end, since it never
                // entered parsedFiles.
                val parsed = parseFile(current) ?: continue
                parsed.includes.forEach { include -> resolveInclude(current, include.target)?.let(queue::add) }
            }

            // The reverse lookup parses every Makefile in the path index and keeps those that
            // directly include the opened file. The includes of those files are not followed
            // further.
            if (context.targetPath.fileName.toString().endsWith(".mk")) {
                context.pathIndex
                    .filterFiles(MakefileNavigator.Companion::isMakefile)
                    .forEach { path ->
                        if (visited.contains(path)) return@forEach
                        val parsed = parseFile(path) ?: return@forEach
                        if (parsed.includes.any { resolveInclude(path, it.target) == context.targetPath }) visited.add(path)
                    }
            }

            return visited.mapNotNull(parsedFiles::get)
        }

        private fun parse(path: Path, document: SpanLocator): ParsedMakefile {
            // An unparsable file gives a ParsedMakefile with all lists empty, so the file takes
            // part in lookups without contributing anything.
            val tree = SnippetUtils.tryParse(Language.MAKE.id, document.source)
                ?: return ParsedMakefile(path, document, emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
            val targets = mutableListOf<TargetDecl>()
            val prerequisites = mutableListOf<PrereqRef>()
            val variables = mutableListOf<VarDecl>()
            val references = mutableListOf<VarRef>()
            val includes = mutableListOf<IncludeRef>()
            for (node in tree.root().walk()) {
                when (node.type()) {
                    "include_directive" -> node.firstChild("list")?.children().orEmpty().filter { it.type() == "word" }.forEach { word ->
                        val target = tree.text(word).trim()
                        // Paths containing '$' are computed by make and cannot be resolved here,
                        // so they are skipped.
                        if (target.isNotEmpty() && '$' !in target) includes.add(IncludeRef(target, Span.fromNode(word)))
                    }
                    "rule" -> {
                        val ruleTargets = node.firstChild("targets")?.children().orEmpty().filter { it.type() == "word" }
                        // The first word target names the rule; it becomes the container label for
                        // that rule's prerequisites.
                        val container = ruleTargets.firstOrNull()?.let { tree.text(it).trim() }
                        // Words from every prerequisites child of the rule are merged into one
                        // list.
                        val prereqWords = node.children()
                            .filter { it.type() == "prerequisites" }
                            .flatMap { it.children() }
                            .filter { it.type() == "word" }
                        // For `app: main.o util.o` the hint is "main.o util.o", so the target note
                        // becomes "app: main.o util.o"; a rule with no prerequisites gives "app:".
                        val prereqHint = prereqWords.joinToString(" ") { tree.text(it).trim() }.takeIf { it.isNotEmpty() }
                        ruleTargets.forEach { word ->
                            val name = tree.text(word).trim()
                            // Special targets such as .PHONY (all-caps dot names), pattern targets with '%', and
                            // computed names are never offered as declarations; dot files such as .venv are.
                            if (name.isNotEmpty() && !SPECIAL_TARGET.matches(name) && '$' !in name && '%' !in name) {
                                targets +=
                                    TargetDecl(
                                        name,
                                        Span.fromNode(word),
                                        prereqHint?.let { "$name: $it" } ?: "$name:",
                                    )
                            }
                        }
                        prereqWords.forEach { word ->
                            val name = tree.text(word).trim()
                            // A bare "|" word, the order-only separator, is not a prerequisite,
                            // and names containing '$' are computed, so both are skipped.
                            if (name.isNotEmpty() && '$' !in name && name != "|") {
                                prerequisites += PrereqRef(name, Span.fromNode(word), container)
                            }
                        }
                    }
                    "shell_assignment", "variable_assignment" -> {
                        // Without a name field or a word child there is nothing to record, and
                        // continue moves on to the next node of the walk.
                        val nameNode = node.field("name") ?: node.firstChild("word") ?: continue
                        val name = tree.text(nameNode).trim()
                        val value = node.field("value")?.let { SnippetUtils.summarize(tree.text(it)) }
                        // For `CC := gcc` the note is "CC = gcc"; when the value is missing or
                        // summarizes to empty, the note is just the name.
                        val note = if (value.isNullOrEmpty()) name else "$name = $value"
                        if (name.isNotEmpty()) variables += VarDecl(name, Span.fromNode(nameNode), note)
                    }
                    "variable_reference" -> node.firstChild("word")?.let { word ->
                        val name = tree.text(word).trim()
                        if (name.isNotEmpty()) references +=
                            VarRef(name, Span.fromNode(word), tree.ruleTargetName(node))
                    }
                }
            }
            return ParsedMakefile(path, document, targets, prerequisites, variables, references, includes)
        }

        /**
         * Walks up to the nearest enclosing rule and returns its first word target, trimmed.
         */
        private fun SyntaxTree.ruleTargetName(node: SyntaxNode): String? =
            node.ancestors().firstOrNull { it.type() == "rule" }?.firstChild("targets")?.children().orEmpty()
                .firstOrNull { it.type() == "word" }?.let { text(it).trim() }
    }

    /**
     * The note and name are passed so the hit can show the rule line, for example "app: main.o".
     */
    private fun ParsedMakefile.targetHit(target: TargetDecl): StructureHit =
        document.toHit(path, target.span, "target", target.note, target.name)

    private fun ParsedMakefile.variableHit(variable: VarDecl): StructureHit =
        document.toHit(path, variable.span, "variable", variable.note, variable.name)

    /**
     * Holds one file's text locator and its five element lists, each in the order the syntax walk
     * met them.
     */
    private class ParsedMakefile(
        val path: Path,
        val document: SpanLocator,
        val targets: List<TargetDecl>,
        val prerequisites: List<PrereqRef>,
        val variables: List<VarDecl>,
        val variableRefs: List<VarRef>,
        val includes: List<IncludeRef>,
    )

    private data class TargetDecl(
        val name: String,
        val span: Span,
        val note: String,
    )

    /**
     * The container is the first target of the rule listing this prerequisite; a value of ".PHONY"
     * changes the hit kind.
     */
    private data class PrereqRef(
        val name: String,
        val span: Span,
        val container: String?,
    )

    private data class VarDecl(
        val name: String,
        val span: Span,
        val note: String,
    )

    private data class VarRef(
        val name: String,
        val span: Span,
        val container: String?,
    )

    /**
     * The target is the trimmed include word as written, resolved only when it is used.
     */
    private data class IncludeRef(
        val target: String,
        val span: Span,
    )

}
