/*
 * Finds where a Terraform local is set and which expressions read it, through the TerraformIndex.
 * When file is set, both lookups parse only that file and scan its blocks or traversals. Otherwise
 * they hand the search over dir to the index. Each method returns hits, or a message when nothing
 * matches.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex
import java.nio.file.Path

/**
 * A single `local`.
 *
 * When [file] is given, the local is looked up only in that file; otherwise any `locals` block of
 * [dir] may set it.
 */
internal data class TfLocal(
    val dir: Path,
    val name: String,
    val file: Path? = null,
) : SymbolLookup {
    override fun definition(context: TerraformIndex): StructureAnswer {
        // The pair is the parsed file and its matching block. A null from either branch returns
        // the message, which names file, or dir when file is null.
        val (parsedFile, block) =
            (
                if (file != null) {
                    // Only a block of kind "local" whose name text equals name matches, and the
                    // first such block wins.
                    context.parseFile(file)?.let { parsed ->
                        parsed.blocks
                            .firstOrNull { it.kind == "local" && it.name?.text == name }
                            ?.let { parsed to it }
                    }
                } else {
                    context.findBlock(dir, "local", name)
                }
            )
                ?: return StructureAnswer.withMessage(
                    "local.$name is not set in any locals block of ${context.relativeLabel(file ?: dir)}.",
                )
        // The value shown beside the hit is the block's first attribute, summarized.
        return StructureAnswer(
            listOf(
                context.buildHit(
                    parsedFile,
                    block.name!!.span,
                    "local",
                    context.summarizeAttribute(block.attributes.first()),
                    block.address,
                ),
            ),
        )
    }

    override fun usages(context: TerraformIndex): StructureAnswer {
        val hits =
            if (file != null) {
                // If parseFile gives null, orEmpty turns this into an empty list, so the method
                // ends with the "Nothing reads" message.
                context.parseFile(file)?.traversals.orEmpty()
                    .filter { it.root.text == "local" && it.part(0) == name }
                    .map { context.buildHit(context.parseFile(file)!!, it.span, "reference", container = it.container) }
            } else {
                context.findReferences(dir) { it.root.text == "local" && it.part(0) == name }
            }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("Nothing in ${context.relativeLabel(file ?: dir)} reads local.$name.")
        } else {
            StructureAnswer(hits)
        }
    }
}
