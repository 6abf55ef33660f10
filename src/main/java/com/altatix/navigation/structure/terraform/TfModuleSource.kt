package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex
import app.navigation.TerraformModuleResolver
import java.nio.file.Path

/**
 * Where a `module` block's `source` points.
 *
 * The definition is the module's `main.tf` (or `main.tofu`, else its first file), summarised by
 * how many variables and outputs the module declares.
 * [callerDir] is the directory of the file that holds [call].
 */
internal data class TfModuleSource(val callerDir: Path, val call: TfBlock) : SymbolLookup {
    override fun definition(context: TerraformIndex): StructureAnswer {
        // Null when `source` is absent or not a plain literal; `missing` phrases each case
        // differently.
        val source = call.attribute("source")?.literal
        val dir =
            context.resolveSource(callerDir, call)
                ?: return StructureAnswer.withMessage(missing(source))
        val files = context.findTerraformFiles(dir)
        // Whichever of `main.tf` or `main.tofu` comes first in the file list wins; failing both,
        // the first file stands in.
        val entry =
            files.firstOrNull { it.path.fileName.toString() == "main.tf" || it.path.fileName.toString() == "main.tofu" }
                ?: files.firstOrNull()
                ?: return StructureAnswer.withMessage("${context.relativeLabel(dir)} has no .tf or .tofu files.")
        // Counts span every file of the module, not just the entry file.
        val blocks = files.flatMap { it.blocks }
        val variables = blocks.count { it.kind == "variable" }
        val outputs = blocks.count { it.kind == "output" }
        return StructureAnswer(
            listOf(
                context.buildHit(
                    entry,
                    Span(0, 0),
                    "module",
                    "$variables variables · $outputs outputs",
                    call.address,
                ),
            ),
        )
    }

    /**
     * Both sides of the edge:
     *
     * - the `module` blocks whose source resolves to this module;
     * - the Terragrunt configurations whose `source` points here.
     */
    override fun usages(context: TerraformIndex): StructureAnswer {
        // This uses the same resolution as `definition`, so both fail on the same sources.
        val dir =
            context.resolveSource(callerDir, call)
                ?: return StructureAnswer.withMessage(missing(call.attribute("source")?.literal))
        val callers =
            context.findModuleCallsTo(dir).map { (file, block) ->
                context.buildHit(file, block.name!!.span, "module", container = block.address)
            }
        val terragruntConfigs =
            context.findTerraformBlocksFor(dir).mapNotNull { (file, block) ->
                block.attribute("source")?.valueSpan?.let { span ->
                    context.buildHit(file, span, "terragrunt", container = block.address)
                }
            }
        return StructureAnswer(callers + terragruntConfigs)
    }

    /**
     * A null source means nothing plain to follow. A local source that did not resolve lies
     * outside the opened folder. Anything else is remote and not yet downloaded.
     */
    private fun missing(source: String?): String =
        when {
            source == null -> "${call.address} has no plain source to follow."
            TerraformModuleResolver.isLocalSource(source) -> "${call.address}'s source, $source, is not a folder inside the opened folder."
            else ->
                "${call.address} comes from $source, which is not on this machine. " +
                    "Run terraform init in that configuration to download it, then follow it again."
        }
}
