/*
 * Gives caret-based navigation in GitHub Actions workflow and action YAML files. For an offset it
 * returns either the declaration or local file the item under the caret points to, or the spans
 * that point at that item. Each query parses the file and builds a WorkflowIndex from the first
 * YAML document. The index holds declared inputs, secrets, env and jobs, plus needs entries, local
 * uses, call parameters and ${{ }} expression references. The offset is then matched against these
 * spans in a fixed order. Expression references come from parsing each ${{ }} body as JavaScript,
 * and all spans are UTF-8 byte offsets into the document.
 */
package com.altatix.navigation.structure.yaml

import app.navigation.SnippetUtils
import app.navigation.SpanLocator
import app.navigation.StructureInput
import app.navigation.StructureProvider
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path

/**
 * Workflow-aware navigation for GitHub Actions / composite actions — not just the YAML shape.
 *
 * It resolves cross-references: a `needs:` job, a local `uses:` path, and a
 * `${{ inputs.x }}`/`${{ secrets.x }}`/`${{ env.x }}`/`${{ needs.job.outputs.x }}`
 * expression (its declaring `inputs:`/`secrets:`/`env:`/`outputs:` key), plus the reverse "what
 * references this" queries (the job depending on a caret job, every referrer of a declaration) and
 * crossing into a local reusable workflow's or composite action's own declarations.
 */
class GitHubActionsNavigator : StructureProvider {
    override val title = "GitHub Actions"

    /**
     * Accepts only YAML files whose path, taken relative to root with backslashes turned into
     * slashes, is under .github/workflows/ or is an action.yml/action.yaml under .github/actions/.
     * For example, ".github/actions/build/action.yml" qualifies but
     * ".github/actions/build/readme.yml" does not.
     */
    override fun handlesFile(root: Path, file: Path): Boolean {
        if (!YamlDoc.Parser.isYamlFile(file.fileName.toString())) return false
        val rel = root.relativize(file).toString().replace('\\', '/')
        return isWorkflowPath(rel) || isActionPath(rel)
    }

    /**
     * Forward query. Anchors and aliases are checked across every parsed document, but the
     * workflow index is built from the first document only. A null from anchorOrAliasHits lets the
     * search go on; an empty list ends it with ANCHOR_NOT_FOUND.
     */
    override fun analyze(input: StructureInput): StructureAnswer {
        val docs = YamlDoc.Parser.parse(input.targetPath, input.locator.source)
        val doc = docs.firstOrNull()
            ?: return StructureAnswer.withMessage(MESSAGE)
        val offset = input.offset

        // Anchor/alias navigation (`*name` -> `&name`) takes precedence over everything else.
        YamlDoc.Parser.anchorOrAliasHits(docs, offset)?.let { refs ->
            return if (refs.isEmpty()) StructureAnswer.withMessage(ANCHOR_NOT_FOUND) else StructureAnswer(refs)
        }

        val index = buildIndex(doc)

        // The first list whose span contains the offset wins, in this order: expression
        // references, local uses, needs entries, call parameters, then declaration keys via
        // answerForOffset. Each list is searched with firstOrNull, so when spans overlap, the
        // entry recorded earliest is used.
        index.exprRefs.firstOrNull { it.span.contains(offset) }
            ?.let { return answerForRef(input, index, it) }
        index.localUses.firstOrNull { it.span.contains(offset) }
            ?.let { return answerForLocalUse(input, it) }
        index.needs.firstOrNull { it.span.contains(offset) }
            ?.let { return answerForNeeds(doc, index, it) }
        index.callParams.firstOrNull { it.span.contains(offset) }
            ?.let { return answerForCallParam(input, it) }

        return answerForOffset(doc, index, offset) ?: StructureAnswer.withMessage(MESSAGE)
    }

    // Reverse query: everything that references the anchor, job, expression target or declaration
    // under the caret.
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        // Parses and indexes afresh, as analyze does. Only a null from sameNameHits lets the
        // search continue; an empty list ends it with a message.
        val docs = YamlDoc.Parser.parse(input.targetPath, input.locator.source)
        val doc = docs.firstOrNull()
            ?: return StructureAnswer.withMessage(MESSAGE)
        val offset = input.offset

        // `&anchor` -> every `*alias` referencing it.
        YamlDoc.Parser.sameNameHits(docs, offset)?.let { refs ->
            return if (refs.isEmpty()) StructureAnswer.withMessage("Nothing references this YAML anchor.") else StructureAnswer(refs)
        }

        val index = buildIndex(doc)
        // A caret on a needs entry lists every referrer of that job, including the entry under the
        // caret.
        index.needs.firstOrNull { it.span.contains(offset) }
            ?.let { return answerForJob(doc, index, it.jobId) }
        index.exprRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            return when (val kind = ref.kind) {
                // Inputs, secrets and env match by name alone. An output reference keeps its job
                // qualifier, so needs.build.outputs.tag does not match needs.test.outputs.tag.
                ExprKind.INPUT -> answerForExpr(doc, index, ExprKind.INPUT, ref.name, null)
                ExprKind.SECRET -> answerForExpr(doc, index, ExprKind.SECRET, ref.name, null)
                ExprKind.ENV -> answerForExpr(doc, index, ExprKind.ENV, ref.name, null)
                ExprKind.NEEDS_JOB -> answerForJob(doc, index, ref.name)
                ExprKind.NEEDS_OUTPUT -> answerForExpr(doc, index, kind, ref.name, ref.qualifier)
            }
        }
        return answerForOffset(doc, index, offset) ?: StructureAnswer.withMessage(MESSAGE)
    }

    // ── offset -> declaration / reverse references ─────────────────────────────────────────────

    /** Caret on a declaration key (a job, an `inputs:`/`secrets:`/`env:`/`outputs:` entry) -> its referrers. */
    private fun answerForOffset(doc: YamlDoc, index: WorkflowIndex, offset: Int): StructureAnswer? {
        // Declaration keys are tried in this order: job keys; then inputs, secrets and
        // workflow-level env; then each job's outputs and env, in job order. An output key passes
        // its job id as the qualifier. A job-level env key searches by name only, so it lists
        // env.<name> references from any job.
        index.jobs.values.firstOrNull { it.entry.keySpan.contains(offset) }
            ?.let { return answerForJob(doc, index, it.id) }
        index.inputs.values.firstOrNull { it.keySpan.contains(offset) }
            ?.let { return answerForExpr(doc, index, ExprKind.INPUT, it.key, null) }
        index.secrets.values.firstOrNull { it.keySpan.contains(offset) }
            ?.let { return answerForExpr(doc, index, ExprKind.SECRET, it.key, null) }
        index.env.values.firstOrNull { it.keySpan.contains(offset) }
            ?.let { return answerForExpr(doc, index, ExprKind.ENV, it.key, null) }
        index.jobs.values.forEach { job ->
            job.outputs.values.firstOrNull { it.keySpan.contains(offset) }
                ?.let { return answerForExpr(doc, index, ExprKind.NEEDS_OUTPUT, it.key, job.id) }
            job.env.values.firstOrNull { it.keySpan.contains(offset) }
                ?.let { return answerForExpr(doc, index, ExprKind.ENV, it.key, null) }
        }
        return null
    }

    /** Jobs that `needs:` [jobId], plus expressions referencing it. */
    private fun answerForJob(doc: YamlDoc, index: WorkflowIndex, jobId: String): StructureAnswer {
        // Collects two kinds of referrer: needs entries naming jobId, tagged "jobs.<fromJob>"
        // after the job that declares them, and needs.<jobId> expressions, tagged with their
        // container. The needs hits come first in the result.
        val hits = index.needs.filter { it.jobId == jobId }
            .map { doc.locator.toHit(doc.path, it.span, "needs", detail = "jobs.${it.fromJob}") } +
            index.exprRefs.filter { it.kind == ExprKind.NEEDS_JOB && it.name == jobId }
                .map { doc.locator.toHit(doc.path, it.span, "reference", detail = it.container) }
        return if (hits.isEmpty()) StructureAnswer.withMessage("No job depends on \"$jobId\".") else StructureAnswer(hits)
    }

    /** Every expression referencing one input/secret/env/output. */
    private fun answerForExpr(doc: YamlDoc, index: WorkflowIndex, kind: ExprKind, name: String, qualifier: String?): StructureAnswer {
        // A null qualifier matches references with any qualifier; the backward queries pass a
        // qualifier only for outputs.
        val hits = index.exprRefs.filter {
            it.kind == kind && it.name == name && (qualifier == null || it.qualifier == qualifier)
        }.map { doc.locator.toHit(doc.path, it.span, "reference", detail = it.container) }
        return if (hits.isEmpty()) StructureAnswer.withMessage("Nothing in this workflow references \"$name\".") else StructureAnswer(hits)
    }

    // ── forward: "what does X mean" — the declaration it refers to ─────────────────────────────

    private fun answerForRef(input: StructureInput, index: WorkflowIndex, ref: ExprRef): StructureAnswer {
        // Each kind looks up one map of the index by the reference's name. It returns a single hit
        // on the declaring key, or a message when that key is absent.
        val doc = index.doc
        return when (ref.kind) {
            ExprKind.INPUT -> {
                val decl = index.inputs[ref.name]
                    ?: return StructureAnswer.withMessage("Input \"${ref.name}\" is not declared under on.workflow_call / on.workflow_dispatch / inputs.")
                StructureAnswer(listOf(doc.locator.toHit(doc.path, decl.keySpan, "input", "inputs.${ref.name}")))
            }
            ExprKind.SECRET -> {
                val decl = index.secrets[ref.name]
                    ?: return StructureAnswer.withMessage("Secret \"${ref.name}\" is not declared under on.workflow_call.secrets (it may be a repository/environment secret).")
                StructureAnswer(listOf(doc.locator.toHit(doc.path, decl.keySpan, "secret", "secrets.${ref.name}")))
            }
            ExprKind.ENV -> {
                // Prefer a job-scoped `<job>.env` when the referencing job declares it, then fall back
                // to the workflow-level `env:`.
                val decl = ref.jobId?.let { index.jobs[it] }?.env?.get(ref.name) ?: index.env[ref.name]
                    ?: return StructureAnswer.withMessage("Environment variable \"${ref.name}\" is not declared in this workflow's env.")
                StructureAnswer(listOf(doc.locator.toHit(doc.path, decl.keySpan, "env", "env.${ref.name}")))
            }
            ExprKind.NEEDS_JOB -> {
                val job = index.jobs[ref.name]
                    ?: return StructureAnswer.withMessage("No job named \"${ref.name}\" is declared in this workflow.")
                StructureAnswer(listOf(doc.locator.toHit(doc.path, job.entry.keySpan, "job", "jobs.${ref.name}")))
            }
            ExprKind.NEEDS_OUTPUT -> {
                // The qualifier is the job id taken from needs.<job>.outputs.<out>. A missing job
                // and a missing output both end in the same "declares no output" message.
                val qualifier = ref.qualifier
                    ?: return StructureAnswer.withMessage(MESSAGE)
                val job = index.jobs[qualifier]
                val decl = job?.outputs?.get(ref.name)
                    ?: return StructureAnswer.withMessage("Job \"$qualifier\" declares no output \"${ref.name}\".")
                StructureAnswer(listOf(doc.locator.toHit(doc.path, decl.keySpan, "output", "jobs.$qualifier.outputs.${ref.name}")))
            }
        }
    }

    /** A `needs:` scalar/list entry -> its job key on the `jobs:` map. */
    private fun answerForNeeds(doc: YamlDoc, index: WorkflowIndex, need: NeedsRef): StructureAnswer {
        // The lookup uses the needs text exactly as written. For example, needs: [build] finds the
        // job only if its key is exactly "build".
        val job = index.jobs[need.jobId]
            ?: return StructureAnswer.withMessage("No job named \"${need.jobId}\" is declared in this workflow.")
        return StructureAnswer(listOf(doc.locator.toHit(doc.path, job.entry.keySpan, "job", "jobs.${need.jobId}", need.jobId)))
    }

    /** A local `uses: ./path` -> the composite action's `action.yml` / reusable workflow. */
    private fun answerForLocalUse(input: StructureInput, local: LocalUse): StructureAnswer {
        // The target is resolved against input.sourcePath and read through pathIndex. The hit
        // points at offset 0 of that file, and its detail is the target path relative to
        // sourcePath with forward slashes.
        val target = resolveLocal(input.sourcePath, local.path)
            ?: return StructureAnswer.withMessage("Local action or workflow \"${local.path}\" was not found in this repository.")
        val source = input.pathIndex.readText(target)
            ?: return StructureAnswer.withMessage("Could not read \"${local.path}\".")
        val locator = SpanLocator(source)
        return StructureAnswer(listOf(locator.toHit(target, Span(0, 0), "uses", input.sourcePath.relativize(target).toString().replace('\\', '/'))))
    }

    /** A `with:`/`secrets:` key -> the reusable workflow's declared input / secret of that name. */
    private fun answerForCallParam(input: StructureInput, param: CallParam): StructureAnswer {
        // Crosses into another file: the target is parsed and indexed with buildIndex. param.kind,
        // which buildIndex sets to "input" or "secret", picks the declaration map to search, and
        // the hit is reported in the target file.
        val target = resolveLocal(input.sourcePath, param.usesPath)
            ?: return StructureAnswer.withMessage("Reusable workflow \"${param.usesPath}\" was not found.")
        val source = input.pathIndex.readText(target)
            ?: return StructureAnswer.withMessage("Could not read \"${param.usesPath}\".")
        val doc = YamlDoc.Parser.parse(target, source).firstOrNull()
            ?: return StructureAnswer.withMessage(MESSAGE)
        val index = buildIndex(doc)
        val decl = if (param.kind == "input") index.inputs[param.name] else index.secrets[param.name]
        return if (decl != null) {
            StructureAnswer(listOf(doc.locator.toHit(target, decl.keySpan, param.kind, "${param.kind} ${param.name}")))
        } else {
            StructureAnswer.withMessage("Reusable workflow \"${param.usesPath}\" declares no ${param.kind} \"${param.name}\".")
        }
    }

    /**
     * Resolve a local action path relative to the repo root, or null if it is not a local path,
     * leaves the root, or points at nothing usable.
     */
    private fun resolveLocal(root: Path, uses: String): Path? {
        // Example: "./.github/actions/build@v1" loses everything after the first '@' and the "./"
        // prefix, leaving ".github/actions/build". If that is a directory, action.yml, action.yaml
        // and Dockerfile are tried in that order.
        if (!uses.startsWith("./")) return null
        val path = uses.substringBefore('@').removePrefix("./")
        val resolved = root.resolve(path).normalize()
        // normalize() has already collapsed ".." segments. So "./../x" resolves to a sibling of
        // root, and this element-wise Path prefix check rejects it.
        if (!resolved.startsWith(root)) return null
        if (Files.isRegularFile(resolved)) return resolved
        if (Files.isDirectory(resolved)) {
            listOf("action.yml", "action.yaml", "Dockerfile").forEach { file ->
                val candidate = resolved.resolve(file)
                if (Files.isRegularFile(candidate)) return candidate
            }
        }
        return null
    }

    // ── workflow index: declarations, references, and the flat navigable sets ──────────────────

    private data class JobInfo(
        val id: String,
        val entry: YamlDoc.Entry,
        val env: Map<String, YamlDoc.Entry>,
        val outputs: Map<String, YamlDoc.Entry>,
    )

    /**
     * jobId is the needed job as written, span covers that scalar, and fromJob is the job whose
     * needs: holds it.
     */
    private data class NeedsRef(val jobId: String, val span: Span, val fromJob: String)

    private data class LocalUse(val path: String, val span: Span)

    /** A `with:`/`secrets:` key on a local `uses:` call site, to navigate into the reusable workflow. */
    private data class CallParam(val kind: String, val name: String, val span: Span, val usesPath: String)

    /**
     * One needs chain can yield both NEEDS_JOB and NEEDS_OUTPUT. In ExprRef, span covers only the
     * name token (the output name for NEEDS_OUTPUT). qualifier is that job id for NEEDS_OUTPUT and
     * null otherwise. jobId is the enclosing job, or null under runs:, and container is
     * "jobs.<id>" or "runs".
     */
    private enum class ExprKind { INPUT, SECRET, ENV, NEEDS_JOB, NEEDS_OUTPUT }

    /** A `${{ … }}` reference: `inputs.x`, `secrets.x`, `env.x`, `needs.<job>`, `needs.<job>.outputs.<out>`. */
    private data class ExprRef(
        val kind: ExprKind,
        val name: String,
        val qualifier: String?,
        val span: Span,
        val jobId: String?,
        val container: String,
    )

    /**
     * The maps keep insertion order, so firstOrNull over their values follows document order.
     * Empty maps and lists represent a document without a mapping root.
     */
    private class WorkflowIndex(
        val doc: YamlDoc,
        val inputs: Map<String, YamlDoc.Entry>,
        val secrets: Map<String, YamlDoc.Entry>,
        val env: Map<String, YamlDoc.Entry>,
        val jobs: Map<String, JobInfo>,
        val needs: List<NeedsRef>,
        val localUses: List<LocalUse>,
        val callParams: List<CallParam>,
        val exprRefs: List<ExprRef>,
    )

    private fun buildIndex(doc: YamlDoc): WorkflowIndex {
        val root = doc.mappingRoot ?: return WorkflowIndex(doc, emptyMap(), emptyMap(), emptyMap(),
            emptyMap(), emptyList(), emptyList(), emptyList(), emptyList())
        /**
         * Inputs and secrets use putIfAbsent, so the first declaration of a name wins: top-level
         * inputs:, then workflow_call, then workflow_dispatch.
         */
        val inputs = LinkedHashMap<String, YamlDoc.Entry>()
        val secrets = LinkedHashMap<String, YamlDoc.Entry>()
        val env = LinkedHashMap<String, YamlDoc.Entry>()
        val jobs = LinkedHashMap<String, JobInfo>()
        val needs = ArrayList<NeedsRef>()
        val localUses = ArrayList<LocalUse>()
        val callParams = ArrayList<CallParam>()
        val refs = ArrayList<ExprRef>()

        // Workflow declarations: top-level `inputs:` and `on.workflow_call.*` / `on.workflow_dispatch.*`.
        root.mappingAt("inputs")?.entries?.forEach { inputs.putIfAbsent(it.key, it) }
        root.mappingAt("on")?.let { trigger ->
            listOf("workflow_call", "workflow_dispatch").forEach { kind ->
                val block = trigger.mappingAt(kind) ?: return@forEach
                block.mappingAt("inputs")?.entries?.forEach { inputs.putIfAbsent(it.key, it) }
                block.mappingAt("secrets")?.entries?.forEach { secrets.putIfAbsent(it.key, it) }
            }
        }
        /**
         * Env uses plain assignment, so a later duplicate key replaces an earlier one.
         */
        root.mappingAt("env")?.entries?.forEach { env[it.key] = it }

        root.mappingAt("jobs")?.entries?.forEach { jobEntry ->
            val jobId = jobEntry.key
            // The job value goes through doc.resolve before the mapping check. A job whose value
            // is not a mapping still gets a JobInfo, with empty env and outputs, so needs entries
            // can still land on its key.
            val job = doc.resolve(jobEntry.value) as? YamlDoc.MappingNode
            val jobEnv = LinkedHashMap<String, YamlDoc.Entry>()
            val outputs = LinkedHashMap<String, YamlDoc.Entry>()
            if (job != null) {
                job.mappingAt("env")?.entries?.forEach { jobEnv[it.key] = it }
                job.mappingAt("outputs")?.entries?.forEach { outputs[it.key] = it }

                // `needs: a` or `needs: [a, b]`.
                when (val jobNeeds = doc.resolve(job.valueOf("needs"))) {
                    is YamlDoc.ScalarNode -> needs.add(NeedsRef(jobNeeds.value, jobNeeds.span, jobId))
                    is YamlDoc.SequenceNode -> jobNeeds.items.filterIsInstance<YamlDoc.ScalarNode>()
                        .forEach { needs.add(NeedsRef(it.value, it.span, jobId)) }
                    else -> {}
                }
                // Job-level reusable-workflow call: `uses: ./.github/workflows/x.yml` + `with:`/`secrets:`.
                (job.valueOf("uses") as? YamlDoc.ScalarNode)?.let { uses ->
                    if (uses.value.startsWith("./")) {
                        localUses.add(LocalUse(uses.value, uses.span))
                        // Call parameters are recorded only for local job-level calls. Each
                        // carries the with:/secrets: key span and the full uses text, which
                        // resolveLocal later strips of its @ref.
                        job.mappingAt("with")?.entries?.forEach { callParams.add(CallParam("input", it.key, it.keySpan, uses.value)) }
                        job.mappingAt("secrets")?.entries?.forEach { callParams.add(CallParam("secret", it.key, it.keySpan, uses.value)) }
                    }
                }
                // Step-level local `uses:` (a composite action this repo defines).
                job.sequenceAt("steps")?.items?.filterIsInstance<YamlDoc.MappingNode>()?.forEach { step ->
                    (step.valueOf("uses") as? YamlDoc.ScalarNode)?.let { uses ->
                        if (uses.value.startsWith("./")) localUses.add(LocalUse(uses.value, uses.span))
                    }
                }
                // The whole job mapping is scanned, so expressions inside needs, env, outputs,
                // with and steps all count, each tagged with this job's id.
                collectRefs(job, jobId, "jobs.$jobId", refs)
            }
            jobs[jobId] = JobInfo(jobId, jobEntry, jobEnv, outputs)
        }

        // A composite action's `runs:` block references `inputs.*`/`env.*` too.
        root.mappingAt("runs")?.let { collectRefs(it, null, "runs", refs) }

        return WorkflowIndex(doc, inputs, secrets, env, jobs, needs, localUses, callParams, refs)
    }

    /** Walk every string scalar under [node] for `${{ … }}` expressions. */
    private fun collectRefs(node: YamlDoc.Node, jobId: String?, container: String, out: MutableList<ExprRef>) {
        // Only mapping values are walked, never keys, and entries with a null value are skipped.
        // Alias nodes are not followed, so an expression inside an anchored block is recorded
        // once, where it is defined.
        when (node) {
            is YamlDoc.MappingNode -> node.entries.forEach { it.value?.let { v -> collectRefs(v, jobId, container, out) } }
            is YamlDoc.SequenceNode -> node.items.forEach { collectRefs(it, jobId, container, out) }
            is YamlDoc.ScalarNode -> collectRefsInScalar(node, jobId, container, out)
            is YamlDoc.AliasNode -> {}
        }
    }

    /**
     * Find each `${{ expr }}` in [node]'s scalar text, parse the inner expression with the shared
     * JS parser (GitHub contexts normalized to identifiers), and lift member chains into [out].
     */
    private fun collectRefsInScalar(node: YamlDoc.ScalarNode, jobId: String?, container: String, out: MutableList<ExprRef>) {
        val text = node.raw
        if ("\${{" !in text) return
        // Each pass finds the next "${{" at or after i and the first "}}" after it. If either is
        // missing, scanning stops; after a match, it resumes just past the "}}".
        var i = 0
        while (i < text.length) {
            val open = text.indexOf("\${{", i)
            if (open < 0) break
            val close = text.indexOf("}}", open + 3)
            if (close < 0) break
            val inner = text.substring(open + 3, close)
            // Document offset of the inner expression, counted in UTF-8 bytes since spans are byte spans.
            val docBase = node.span.start + text.substring(0, open + 3).toByteArray(Charsets.UTF_8).size
            val norm = normalizeDashes(inner)
            // Expressions that fail to parse are skipped silently. The tree is read against the
            // unnormalized inner bytes, which is only correct because normalization leaves every
            // byte offset unchanged.
            SnippetUtils.tryParse(Language.JAVASCRIPT.id, norm)?.let { tree ->
                collectRefsInTree(tree, inner.toByteArray(Charsets.UTF_8), docBase, jobId, container, out)
            }
            i = close + 2
        }
    }

    /**
     * Replace word-joining `-` with `_` so JS parses GitHub identifiers: dashes between letters,
     * digits, or underscore (`needs.build-job.outputs.image-tag`) while spaces around a minus stay.
     */
    private fun normalizeDashes(s: String): String {
        // Each replacement swaps one ASCII byte for another, so length and offsets stay the same.
        // The loop skips the first and last characters, so a leading or trailing dash is never
        // changed. Example: "needs.build-job.outputs.image-tag" becomes
        // "needs.build_job.outputs.image_tag", while "a - b" keeps its minus.
        if ('-' !in s) return s
        val chars = s.toCharArray()
        for (i in 1 until chars.lastIndex) {
            if (chars[i] == '-' &&
                (chars[i - 1].isLetterOrDigit() || chars[i - 1] == '_') &&
                (chars[i + 1].isLetterOrDigit() || chars[i + 1] == '_')
            ) chars[i] = '_'
        }
        return String(chars)
    }

    /** Extract `inputs.x` / `secrets.x` / `env.x` / `needs.job[.outputs.out]` member chains from an expression tree. */
    private fun collectRefsInTree(tree: SyntaxTree, exprBytes: ByteArray, base: Int, jobId: String?, container: String, out: MutableList<ExprRef>) {
        // Example: needs.build.outputs.tag flattens to [needs, build, outputs, tag] and yields
        // NEEDS_JOB "build" and NEEDS_OUTPUT "tag" qualified by "build". Chains with any other
        // root, such as github.ref, add nothing.
        for (node in tree.root().descendants()) {
            if (node.nodeType() != "member_expression") continue
            // Skip a member expression that is the object of an enclosing one; only the outermost chain is handled.
            val parent = node.parent()
            // Without this skip, the inner chains needs.build.outputs and needs.build would be
            // handled too, adding duplicate refs.
            if (parent != null && parent.nodeType() == "member_expression" && parent.field("object") === node) continue

            val chain = memberChain(node) ?: continue
            if (chain.size < 2) continue
            val root = exprBytes.textOf(chain[0])
            val nameNode = chain[1]
            val name = exprBytes.textOf(nameNode)
            val nameSpan = Span(base + nameNode.startByte(), base + nameNode.endByte())
            when (root) {
                "inputs" -> out.add(ExprRef(ExprKind.INPUT, name, null, nameSpan, jobId, container))
                "secrets" -> out.add(ExprRef(ExprKind.SECRET, name, null, nameSpan, jobId, container))
                "env" -> out.add(ExprRef(ExprKind.ENV, name, null, nameSpan, jobId, container))
                "needs" -> {
                    out.add(ExprRef(ExprKind.NEEDS_JOB, name, null, nameSpan, jobId, container))
                    // An outputs reference needs at least four links with "outputs" in third
                    // place; needs.build.result yields only the NEEDS_JOB ref.
                    if (chain.size >= 4 && exprBytes.textOf(chain[2]) == "outputs") {
                        val outputNode = chain[3]
                        val output = exprBytes.textOf(outputNode)
                        val outputSpan = Span(base + outputNode.startByte(), base + outputNode.endByte())
                        out.add(ExprRef(ExprKind.NEEDS_OUTPUT, output, name, outputSpan, jobId, container))
                    }
                }
            }
        }
    }

    /** Flatten a member-expression chain into its key nodes, root identifier first. */
    private fun memberChain(node: SyntaxNode): List<SyntaxNode>? {
        // Walks object links from the outermost node, collecting each property, and then requires
        // the innermost object to be a plain identifier. Any other base, such as a call, or a
        // missing property field, gives null. The list is reversed so that index 0 is the root
        // identifier.
        val props = ArrayList<SyntaxNode>()
        var cur: SyntaxNode? = node
        while (cur != null && cur.nodeType() == "member_expression") {
            props.add(cur.field("property") ?: return null)
            cur = cur.field("object")
        }
        if (cur != null && cur.nodeType() == "identifier") {
            props.add(cur)
            props.reverse()
            return props
        }
        return null
    }

    /**
     * Node offsets index the expression's UTF-8 bytes, so the text is decoded from that byte range
     * rather than taken by character index.
     */
    private fun ByteArray.textOf(node: SyntaxNode): String =
        copyOfRange(node.startByte(), node.endByte()).toString(Charsets.UTF_8)

    companion object {
        // Returned when no rule matches the offset, and also when parsing yields no document.
        private const val MESSAGE =
            "Nothing to follow here. Put the caret on a job's needs, a local uses path, " +
                "a \${{ inputs/secrets/env/needs }} reference, or a declaration."
        private const val ANCHOR_NOT_FOUND = "YAML anchor not declared in this workflow."

        // Any YAML file under the workflows directory qualifies. The YAML check is done by
        // handlesFile.
        fun isWorkflowPath(rel: String) = rel.startsWith(".github/workflows/")
        // Requires the action.yml or action.yaml file name, at any depth under .github/actions/.
        // Workflow files, by contrast, qualify under any name.
        fun isActionPath(rel: String) =
            rel.startsWith(".github/actions/") && (rel.endsWith("/action.yml") || rel.endsWith("/action.yaml"))
    }
}
