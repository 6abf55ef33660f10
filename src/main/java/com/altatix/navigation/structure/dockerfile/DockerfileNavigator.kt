/*
 * Lets an editor follow the named pieces of a Dockerfile: from a build stage to the instructions
 * that build on it or copy from it, and from ARG/ENV variables to their expansions. Every request
 * re-parses the source with parse. It walks the top-level instructions in order, tracking the
 * current stage index, and fills four lists: stages, stage references, declarations and variable
 * references. analyze checks the caret offset against those lists in a fixed priority and either
 * resolves a reference to its declaration or lists a declaration's references. analyzeFallback
 * lists references in each case. Hits are built through the input's SpanLocator and labelled with
 * their stage, or "global" for variables before any FROM.
 */
package com.altatix.navigation.structure.dockerfile

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.sourceparser.Language
import java.nio.file.Path
import app.navigation.SnippetUtils
import app.navigation.SpanLocator
import app.navigation.StructureInput
import app.navigation.StructureProvider
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree

/**
 * [StructureProvider] for Dockerfiles: follows build-stage names and `ARG`/`ENV` variables.
 *
 *  * `FROM <image|stage> [AS <name>]` declares a **stage**; a later `FROM`/`COPY --from`
 *    that names it depends on that stage being built.
 *  * `ARG NAME[=…]` and `ENV NAME=…` declare **variables**; they're
 *    referenced as `$NAME`/`${NAME}` here and, one level deep, inside `RUN` shell text.
 */
class DockerfileNavigator : StructureProvider {

    /**
     * Backed by the companion constant TITLE.
     */
    override val title: String
        get() = TITLE

    /**
     * Looks only at the file name, never at the root or the file's contents; see
     * matchesDockerfileName.
     */
    override fun handlesFile(root: Path, file: Path): Boolean = file.fileName.toString().matchesDockerfileName()

    override fun analyze(input: StructureInput): StructureAnswer {
        // Nothing is cached, so each call re-parses the whole source before matching the offset.
        val parsed = parse(input.targetPath, input.locator)
        val offset = input.offset

        // 1. A stage-reference token (FROM <name>, COPY --from=<name>).
        parsed.stageRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            val stage = findStage(parsed, ref.target)
                ?: return StructureAnswer.withMessage(
                    "No build stage \"${ref.target}\" is declared in this Dockerfile.",
                )
            // A resolved stage answers with exactly one hit, on its alias or, for an unnamed
            // stage, its image.
            return StructureAnswer(listOf(stageHit(parsed, stage)))
        }
        // 2. The `AS <name>` alias on a FROM line — list who references this stage.
        parsed.stages.firstOrNull { it.aliasSpan?.contains(offset) == true }?.let { stage ->
            val refs = stageReferences(parsed, stage)
            return if (refs.isEmpty()) {
                StructureAnswer.withMessage("No instruction references build stage \"${stage.alias}\".")
            } else {
                StructureAnswer(refs)
            }
        }
        // 3. The expansion ($VAR/${VAR}) whose VARIABLE NAME contains the caret.
        parsed.varRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            val decls = varDecls(parsed, ref.name, ref.stageIndex)
            return if (decls.isEmpty()) {
                StructureAnswer.withMessage("Variable \"${ref.name}\" is not declared by ARG or ENV in this Dockerfile.")
            } else {
                StructureAnswer(decls.map { declHit(parsed, it) })
            }
        }
        // 4. A variable declaration (ARG/ENV name) — list its references.
        parsed.varDecls.firstOrNull { it.span.contains(offset) }?.let { decl ->
            val refs = varReferences(parsed, decl.name)
            return if (refs.isEmpty()) {
                StructureAnswer.withMessage("Nothing in this Dockerfile references ${decl.name}.")
            } else {
                StructureAnswer(refs)
            }
        }
        // Also reached when parsing failed, because parse then returns empty lists.
        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on a build stage name (FROM … AS, COPY --from=…), " +
                "or an ARG/ENV variable.",
        )
    }

    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val parsed = parse(input.targetPath, input.locator)
        val offset = input.offset
        // Unlike analyze, the alias is checked before stage references, and references never
        // resolve to a declaration.
        parsed.stages.firstOrNull { it.aliasSpan?.contains(offset) == true }?.let { stage ->
            val refs = stageReferences(parsed, stage)
            return if (refs.isEmpty()) {
                StructureAnswer.withMessage("No instruction references build stage \"${stage.alias}\".")
            } else {
                StructureAnswer(refs)
            }
        }
        parsed.stageRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            val stage = findStage(parsed, ref.target)
                ?: return StructureAnswer.withMessage(
                    "No build stage \"${ref.target}\" is declared in this Dockerfile.",
                )
            // From a reference the answer lists every reference to the same stage, including the
            // one under the caret.
            val refs = stageReferences(parsed, stage)
            return if (refs.isEmpty()) {
                StructureAnswer.withMessage("No instruction references build stage \"${ref.target}\".")
            } else {
                StructureAnswer(refs)
            }
        }
        (
            parsed.varDecls.firstOrNull { it.span.contains(offset) }?.name
                ?: parsed.varRefs.firstOrNull { it.span.contains(offset) }?.name
            )?.let { name ->
            val refs = varReferences(parsed, name)
            return if (refs.isEmpty()) {
                StructureAnswer.withMessage("Nothing in this Dockerfile references $name.")
            } else {
                StructureAnswer(refs)
            }
        }
        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on a build stage name (FROM … AS, COPY --from=…), " +
                "or an ARG/ENV variable.",
        )
    }

    /**
     * Adds nothing to the inherited check.
     */
    override fun accepts(input: StructureInput): Boolean = super.accepts(input)

    // ---- resolution ---------------------------------------------------------

    private fun stageHit(parsed: ParsedDockerfile, stage: Stage): StructureHit {
        // Unnamed stages have no alias span, so the hit points at the image name or, failing that,
        // the whole FROM.
        val span = stage.aliasSpan ?: stage.imageSpan
        val index = stage.index
        val base = stage.baseImage
        val alias = stage.alias
        val aliasPart = alias?.let { " AS $it" } ?: ""
        val text = "stage #$index: FROM $base$aliasPart"
        val stageName = stage.label
        return parsed.locator.toHit(parsed.path, span, KIND_STAGE, text, stageName)
    }

    private fun declHit(parsed: ParsedDockerfile, decl: VarDecl): StructureHit {
        val value = decl.value
        val kind = decl.kind.uppercase()
        // For example, ENV PORT=8080 gives "ENV PORT=8080", and ARG VERSION with no default gives
        // "ARG VERSION".
        val text = value?.let { "$kind ${decl.name}=$it" } ?: "$kind ${decl.name}"
        val stage = parsed.stages.getOrNull(decl.stageIndex)
        // Declarations before the first FROM have stage index -1; getOrNull returns null there,
        // giving "global".
        val stageLabel = stage?.label ?: "global"
        return parsed.locator.toHit(parsed.path, decl.span, decl.kind, text, stageLabel)
    }

    /**
     * Each reference target is resolved with findStage and compared by index, so COPY --from=0 and
     * COPY --from=build both match stage 0 when it is named build.
     */
    private fun stageReferences(parsed: ParsedDockerfile, stage: Stage): List<StructureHit> =
        parsed.stageRefs
            .filter { findStage(parsed, it.target)?.index == stage.index }
            .map { ref ->
                val stageName = parsed.stages.getOrNull(ref.stageIndex)?.label
                parsed.locator.toHit(parsed.path, ref.span, KIND_REFERENCE, ref.note, stageName)
            }

    private fun varReferences(parsed: ParsedDockerfile, name: String): List<StructureHit> =
        parsed.varRefs
            .filter { it.name == name }
            .map { ref ->
                val stage = parsed.stages.getOrNull(ref.stageIndex)?.label ?: "global"
                // No text is passed for variable references, only the containing stage's label.
                parsed.locator.toHit(parsed.path, ref.span, KIND_REFERENCE, container = stage)
            }

    private fun findStage(parsed: ParsedDockerfile, name: String): Stage? {
        // A numeric name picks a stage by position: "1" gives stages[1], and an index past the end
        // gives null rather than falling through to an alias match.
        name.toIntOrNull()?.let { return parsed.stages.getOrNull(it) }
        return parsed.stages.find { it.alias?.equals(name, ignoreCase = true) ?: false }
    }

    /**
     * Declarations named [name] visible from [stageIndex]: those declared in that stage, else
     * ENV ones from an ancestor stage, else global ones, else all of them. A negative index
     * means before any FROM.
     */
    private fun varDecls(parsed: ParsedDockerfile, name: String, stageIndex: Int): List<VarDecl> {
        val all = parsed.varDecls.filter { it.name == name }
        if (all.isEmpty()) return emptyList()
        // Before any FROM, only global declarations count; if there are none, all same-named ones
        // are returned so the caller still gets candidates.
        if (stageIndex < 0) return all.filter { it.stageIndex < 0 }.ifEmpty { all }
        val inStage = all.filter { it.stageIndex == stageIndex }
        if (inStage.isNotEmpty()) return inStage
        val ancestors = ancestorStages(parsed, stageIndex)
        // Only ENV counts from an ancestor; ARG values declared in a parent stage are not used
        // here. Example: a reference in stage 2, built FROM stage 1, which is built FROM stage 0
        // that has ENV X, resolves to that ENV.
        val parent = all.filter { it.stageIndex in ancestors && it.kind == "env" }
        if (parent.isNotEmpty()) return parent
        return all.filter { it.stageIndex < 0 }.ifEmpty { all }
    }

    /**
     * Collects the indexes of the stages that stageIndex is built on, following each stage's
     * baseImage through findStage. Example: stage 2 FROM b, stage 1 b FROM a, stage 0 a FROM
     * ubuntu gives {1, 0}.
     */
    private fun ancestorStages(parsed: ParsedDockerfile, stageIndex: Int): Set<Int> {
        val result = mutableSetOf<Int>()
        var cur = parsed.stages.getOrNull(stageIndex)
        while (cur != null) {
            val parent = findStage(parsed, cur.baseImage) ?: break
            // Stops when an index repeats, so a chain of names that loops cannot spin forever.
            if (!result.add(parent.index)) break
            cur = parent
        }
        return result
    }

    // ---- parsing ------------------------------------------------------------

    private fun parse(path: Path, structure: SpanLocator): ParsedDockerfile {
        // When the tree cannot be built, all four lists are empty and every lookup finds nothing.
        val tree = SnippetUtils.tryParse(Language.DOCKERFILE.id, structure.source)
            ?: return ParsedDockerfile(path, structure, emptyList(), emptyList(), emptyList(), emptyList())

        val stages = mutableListOf<Stage>()
        val stageRefs = mutableListOf<StageRef>()
        val varDecls = mutableListOf<VarDecl>()
        val varRefs = mutableListOf<VarRef>()
        // -1 marks the global scope before the first FROM; it becomes the new stage's index once
        // each FROM is recorded.
        var current = -1

        // Only the root's direct children are instructions, and their order matters because
        // current changes at each FROM.
        for (instr in tree.root.children) {
            when (instr.type) {
                "arg_instruction" -> {
                    val names = instr.children.filter { it.type == "unquoted_string" }
                    names.firstOrNull()?.let { name ->
                        val default = names.getOrNull(1)
                        varDecls.add(
                            VarDecl(
                                tree.textOf(name).trim(),
                                "arg",
                                Span.fromNode(name),
                                default?.let { SnippetUtils.summarize(tree.textOf(it)) },
                                current,
                            ),
                        )
                    }
                    collectExpansions(tree, instr, current, varRefs)
                }
                "from_instruction" -> {
                    // The stage's own index is stages.size, which is assigned before the Stage is
                    // added.
                    val imageSpec = instr.findChild("image_spec")
                    val imageName = imageSpec?.findChild("image_name")
                    val alias = instr.findChild("image_alias")
                    val baseImage = imageName?.let { tree.textOf(it).trim() } ?: ""
                    stages.add(
                        Stage(
                            stages.size,
                            alias?.let { tree.textOf(it).trim() },
                            alias?.let { Span.fromNode(it) },
                            baseImage,
                            imageName?.let { Span.fromNode(it) } ?: Span.fromNode(instr),
                        ),
                    )
                    // `$VAR` in the FROM image itself, then any earlier-stage base reference.
                    imageSpec?.let { collectExpansions(tree, it, -1, varRefs) }
                    // A base image counts as a stage reference only when it is plain text with no
                    // expansion or tag and matches an earlier stage's alias, ignoring case.
                    // Example: FROM Builder after FROM golang AS builder yields a StageRef with
                    // target "Builder".
                    if (imageName != null &&
                        imageName.children.none { it.type == "expansion" } &&
                        imageSpec?.findChild("image_tag") == null &&
                        baseImage.length > 0 &&
                        stages.dropLast(1).any { it.alias?.equals(baseImage, ignoreCase = true) ?: false }
                    ) {
                        stageRefs.add(StageRef(baseImage, Span.fromNode(imageName), stages.size - 1, "FROM $baseImage"))
                    }
                    // Set after the FROM is recorded, so later instructions belong to this stage.
                    current = stages.size - 1
                }
                "env_instruction" -> {
                    for (pair in instr.children.filter { it.type == "env_pair" }) {
                        val key = pair.children.firstOrNull { it.type == "unquoted_string" }
                        if (key != null) {
                            val value = pair.children
                                .drop(1)
                                .firstOrNull { it.isNamed && !it.isMissing }
                            varDecls.add(
                                VarDecl(
                                    tree.textOf(key).trim(),
                                    "env",
                                    Span.fromNode(key),
                                    value?.let { SnippetUtils.summarize(tree.textOf(it)) },
                                    current,
                                ),
                            )
                            value?.let { collectExpansions(tree, it, current, varRefs) }
                        }
                    }
                }
                "copy_instruction", "add_instruction" -> {
                    for (param in instr.children.filter { it.type == "param" }) {
                        val text = tree.textOf(param)
                        if (text.startsWith("--from=")) {
                            val name = text.removePrefix("--from=")
                            if (name.isNotEmpty()) {
                                // The span covers just the name. Example: a param "--from=build"
                                // starting at 100 gives the span 107..112.
                                val start = param.startOffset + "--from=".length
                                stageRefs.add(StageRef(name, Span(start, param.endOffset), current, text))
                            }
                        }
                    }
                    collectExpansions(tree, instr, current, varRefs)
                }
                else -> {
                    // Direct expansions are collected for all other instructions, and shell
                    // fragments are searched as well.
                    collectExpansions(tree, instr, current, varRefs)
                    // Shell fragments inside the instruction (e.g. RUN) may hold `$VAR`.
                    for (fragment in instr.descendants) {
                        if (isShellFragment(fragment)) collectShellVariables(tree, fragment, current, varRefs)
                    }
                }
            }
        }

        // Shell-expanded refs (one level deep) are only trustworthy when something declared
        // the name; otherwise `$HOME`/`$PATH` in script bodies would be noise.
        val declared = varDecls.map { it.name }.toHashSet()
        // Direct $VAR expansions are always kept; shell-found ones are kept only if some ARG or
        // ENV anywhere declares that name.
        val filtered = varRefs.filter { it.fromShell.not() || declared.contains(it.name) }

        return ParsedDockerfile(path, structure, stages, stageRefs, varDecls, filtered)
    }

    /** A shell payload node, e.g. RUN's `shell_fragment`. */
    private fun isShellFragment(node: SyntaxNode): Boolean = node.type == "shell_fragment"

    private fun collectExpansions(tree: SyntaxTree, node: SyntaxNode, stageIndex: Int, out: MutableList<VarRef>) {
        for (descendant in node.descendants) {
            if (descendant.type != "expansion") continue
            val name = descendant.findChild("variable") ?: continue
            // `${VAR:-default}` gives the variable text `VAR:-default`: the name ends at the first non-word character.
            val varName = NAME_PREFIX.find(tree.textOf(name).trim())!!.value
            out.add(VarRef(varName, Span(name.startOffset, name.startOffset + varName.length), stageIndex, fromShell = false))
        }
    }

    private fun collectShellVariables(tree: SyntaxTree, fragment: SyntaxNode, stageIndex: Int, out: MutableList<VarRef>) {
        val fragmentText = tree.textOf(fragment)
        // Skips the Bash parse for fragments that cannot contain an expansion.
        if ('$' !in fragmentText) return
        val shell = SnippetUtils.tryParse(Language.BASH.id, fragmentText) ?: return
        // Offsets in the Bash tree are relative to the fragment text, so adding its start maps
        // them back. Example: a fragment starting at 200 with a name at 5..8 gives 205..208.
        val base = fragment.startOffset
        for (node in shell.root.descendants) {
            if (node.type != "simple_expansion" && node.type != "expansion") continue
            val name = node.findChild("variable_name") ?: continue
            val varName = shell.textOf(name).trim()
            if (varName.isEmpty()) continue
            out.add(VarRef(varName, Span(base + name.startOffset, base + name.endOffset), stageIndex, fromShell = true))
        }
    }

    /**
     * Parse result shared by all resolution helpers; every stageIndex in these lists is a position
     * in stages, or -1 for the global scope.
     */
    private class ParsedDockerfile(
        val path: Path,
        val locator: SpanLocator,
        val stages: List<Stage>,
        val stageRefs: List<StageRef>,
        val varDecls: List<VarDecl>,
        val varRefs: List<VarRef>,
    )

    private data class Stage(
        val index: Int,
        val alias: String?,
        val aliasSpan: Span?,
        val baseImage: String,
        val imageSpan: Span,
    ) {
        /**
         * Unnamed stages are shown as "stage #0", "stage #1" and so on, matching the numeric form
         * findStage accepts.
         */
        val label: String get() = alias ?: "stage #$index"
    }

    /** A place that names another build stage: `FROM <name>` or `COPY --from=<name>`. */
    private data class StageRef(val target: String, val span: Span, val stageIndex: Int, val note: String)

    /** An `ARG NAME` or `ENV NAME=…` declaration. */
    private data class VarDecl(val name: String, val kind: String, val span: Span, val value: String?, val stageIndex: Int)

    /** A `$NAME`/`${NAME}` reference, optionally one level deep inside a shell fragment. */
    private data class VarRef(val name: String, val span: Span, val stageIndex: Int, val fromShell: Boolean)

    companion object {
        private const val TITLE = "Dockerfile"
        private const val KIND_STAGE = "stage"
        private const val KIND_REFERENCE = "reference"
        /**
         * Leading word characters only; used to cut modifiers off a braced expansion.
         */
        private val NAME_PREFIX = Regex("^\\w*")

        /**
         * True for names the language registry maps to Dockerfile, for `Dockerfile`, `Containerfile`,
         * and any `*.dockerfile` / `Dockerfile.foo` variant.
         */
        fun String.matchesDockerfileName(): Boolean {
            // The registry check runs first; the name patterns below are the fallback. Example:
            // "Dockerfile.dev" matches by prefix and "api.Dockerfile" by suffix after lowercasing.
            if (Language.detect(this) { "" } == Language.DOCKERFILE) return true
            val lower = lowercase()
            return lower == "dockerfile" || lower == "containerfile" ||
                lower.startsWith("dockerfile.") ||
                lower.startsWith("containerfile.") ||
                lower.endsWith(".dockerfile")
        }
    }
}
