/*
 * Answers definition and usages queries for one named output of a Terraform module directory,
 * using the TerraformIndex passed into each call. The class holds no state beyond the directory
 * and the output name. definition finds the output block and reports a hit on its name label, with
 * the summarized value attribute as detail. usages delegates to readers, which merges module-call
 * traversals with dependency-output traversals and removes duplicates. When readers finds nothing,
 * usages returns a message instead.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex
import java.nio.file.Path

/** A module output in a module directory. */
data class TfOutput(val dir: Path, val name: String) : SymbolLookup {
    override fun definition(context: TerraformIndex): StructureAnswer {
        // findBlock gives a file and block pair or null, and null becomes a message that names the
        // directory by its relative label.
        val (file, block) = context.findBlock(dir, "output", name)
            ?: return StructureAnswer.withMessage(
                "The module in ${context.relativeLabel(dir)} has no output \"$name\".",
            )
        // Null when the output has no value attribute; otherwise the summarized value is shown as
        // the hit's detail.
        val value = block.attribute("value")?.let { "value = ${context.summarizeAttribute(it)}" }
        return StructureAnswer(
            listOf(context.buildHit(file, block.name!!.span, "output", value, block.address)),
        )
    }

    override fun usages(context: TerraformIndex): StructureAnswer {
        val hits = readers(context)
        if (hits.isEmpty()) {
            return StructureAnswer.withMessage(
                "No configuration in this folder reads the output \"$name\" of ${context.relativeLabel(dir)}.",
            )
        }
        return StructureAnswer(hits)
    }

    /**
     * Who reads the output: a `module.<name>.<output>` traversal from the configurations that
     * declare the module, and a `dependency.<dependency>.outputs.<output>` traversal from every
     * configuration whose dependency resolves to a configuration of this module.
     */
    private fun readers(context: TerraformIndex): List<StructureHit> {
        val moduleReaders = ArrayList<StructureHit>()
        // Each module block that calls this directory supplies a local call name and a calling
        // directory, and only that directory is searched for module.<callName>.<output>.
        for ((callFile, callBlock) in context.findModuleCallsTo(dir)) {
            val callName = callBlock.name?.text
            val callDir = callFile.path.parent
            moduleReaders += context.findReferences(callDir) { traversal ->
                traversal.root.text == "module" && traversal.part(0) == callName &&
                    traversal.part(1) == name
            }
        }

        // These are the configurations whose terraform block targets this module, and a dependency
        // counts only if it resolves to one of their directories.
        val consumerDirs = context.findTerraformBlocksFor(dir)
            .map { (file, _) -> file.path.parent }
            .toSet()
        val configReaders = ArrayList<StructureHit>()
        // With no such configuration, the scan of every parsed file is skipped.
        if (consumerDirs.isNotEmpty()) {
            for (file in context.getParsedFiles()) {
                // Dependency labels are collected per file, so a traversal only matches labels
                // declared in its own file.
                val dependencyNames = file.blocks
                    .filter { it.kind == "dependency" && context.resolveConfigPath(file, it) in consumerDirs }
                    .mapNotNull { it.name?.text }
                    .toSet()
                if (dependencyNames.isEmpty()) continue
                for (traversal in file.traversals) {
                    if (traversal.root.text == "dependency" && traversal.part(0) in dependencyNames &&
                        traversal.part(1) == "outputs" && traversal.part(2) == name
                    ) {
                        // For example, dependency "vpc" resolving to a consumer directory makes
                        // dependency.vpc.outputs.<name> a hit, and a traversal without a container
                        // is labeled "inputs".
                        configReaders += context.buildHit(
                            file,
                            traversal.span,
                            "reference",
                            container = traversal.container ?: "inputs",
                        )
                    }
                }
            }
        }
        // distinct drops equal hits that appear in both lists.
        return (moduleReaders + configReaders).distinct()
    }
}
