/*
 * Answers go-to-definition and find-usages for a Terragrunt reference by branching on its kind.
 * For include and dependency blocks, both lookups stay inside the reference's own file. Definition
 * finds the first block of that kind with the given label. Usages collects traversals rooted at
 * the block kind whose first part is the label. For a file target, definition parses the target
 * and points at its start, while usages scans every parsed file for include and dependency blocks
 * that resolve to it. Whenever no hit is found, the answer carries an explanatory message instead
 * of an empty hit list.
 */
package com.altatix.navigation.structure.terraform

import app.navigation.SymbolLookup
import app.navigation.TerraformIndex
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import java.nio.file.Path

/**
 * A Terragrunt reference: an `include` or `dependency` block, or the file a Terragrunt path
 * points at.
 */
data class TfTerragruntRef(
    val kind: Kind,
    val file: Path,
    val name: String,
    /**
     * For [Kind.FILE]: the resolved file on disk.
     */
    val targetFile: Path? = null,
) : SymbolLookup {

    enum class Kind {
        INCLUDE_BLOCK,
        DEPENDENCY_BLOCK,
        FILE,
    }

    override fun definition(context: TerraformIndex): StructureAnswer =
        when (kind) {
            // The same word serves as the block kind to match and as the label shown on the hit
            // and in the not-found message.
            Kind.INCLUDE_BLOCK -> blockDefinition(context, "include", "include")
            Kind.DEPENDENCY_BLOCK -> blockDefinition(context, "dependency", "dependency")
            Kind.FILE -> {
                // The target is null either when no file was resolved or when parseFile returns
                // null for it, and both cases get the same message.
                val target = targetFile?.let { context.parseFile(it) }
                if (target == null) {
                    StructureAnswer.withMessage(
                        "Terragrunt target \"$name\" was not found inside the opened folder.",
                    )
                } else {
                    // Span(0, 0) puts the hit at the very start of the target file, because a
                    // whole file has no single named element to land on.
                    StructureAnswer(
                        listOf(context.buildHit(target, Span(0, 0), "terragrunt", context.relativeLabel(target.path))),
                    )
                }
            }
        }

    override fun usages(context: TerraformIndex): StructureAnswer =
        when (kind) {
            Kind.INCLUDE_BLOCK -> blockUsages(context, "include")
            Kind.DEPENDENCY_BLOCK -> blockUsages(context, "dependency")
            Kind.FILE -> {
                val target = targetFile
                // Usages need only the target path, so the target is not parsed here, unlike in
                // definition.
                if (target == null) {
                    StructureAnswer.withMessage("Terragrunt target \"$name\" was not found.")
                } else {
                    // An include points at the target file itself, a dependency at its folder.
                    val dir = target.parent
                    val hits = mutableListOf<StructureHit>()
                    // Every file in the index is checked, and each block yields at most one hit.
                    for (parsed in context.getParsedFiles()) {
                        for (block in parsed.blocks) {
                            val hit = when (block.kind) {
                                "include" ->
                                    if (context.resolveAttributePath(parsed, block) == target) {
                                        // An include whose path resolves to the target but has no
                                        // path attribute gives no hit.
                                        block.attribute("path")
                                            ?.let { context.buildHit(parsed, it.valueSpan, "include", container = block.address) }
                                    } else {
                                        null
                                    }
                                "dependency" ->
                                    if (context.resolveConfigPath(parsed, block) == dir) {
                                        block.attribute("config_path")
                                            ?.let { context.buildHit(parsed, it.valueSpan, "dependency", container = block.address) }
                                    } else {
                                        null
                                    }
                                else -> null
                            }
                            if (hit != null) hits += hit
                        }
                    }
                    if (hits.isEmpty()) {
                        StructureAnswer.withMessage("No Terragrunt file references ${context.relativeLabel(target)}.")
                    } else {
                        StructureAnswer(hits)
                    }
                }
            }
        }

    private fun blockDefinition(context: TerraformIndex, blockKind: String, label: String): StructureAnswer {
        val parsed = context.parseFile(file)
            ?: return StructureAnswer.withMessage("Could not read ${context.relativeLabel(file)}.")
        // When several blocks share the kind and label, the first one in parse order wins.
        val block = parsed.blocks.firstOrNull { it.kind == blockKind && it.name?.text == name }
            ?: return StructureAnswer.withMessage(
                "No $label \"$name\" block in ${context.relativeLabel(file)}.",
            )
        val span = block.name?.span ?: block.span
        return StructureAnswer(listOf(context.buildHit(parsed, span, label, container = block.address)))
    }

    private fun blockUsages(context: TerraformIndex, rootName: String): StructureAnswer {
        val parsed = context.parseFile(file)
            ?: return StructureAnswer.withMessage("Could not read ${context.relativeLabel(file)}.")
        // With rootName "dependency" and name "vpc", dependency.vpc.outputs.id matches, but
        // dependency.db.outputs.id does not, and only traversals in this same file are considered.
        val refs = parsed.traversals
            .filter { it.root.text == rootName && it.part(0) == name }
            .map { context.buildHit(parsed, it.span, "reference", container = it.container ?: "inputs") }
        return if (refs.isEmpty()) {
            StructureAnswer.withMessage(
                "Nothing in ${context.relativeLabel(file)} references $rootName.$name.",
            )
        } else {
            StructureAnswer(refs)
        }
    }
}
