/*
 * Answers definition and usages queries for one resource or data source in a module directory.
 * definition looks up the block by mode, type and name and reports a hit on its name label, with
 * the address as container. usages matches traversals in the same directory against the reference
 * form for the mode. Both fall back to a message naming the address.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex
import java.nio.file.Path

/** A resource or data source in a module directory. */
data class TfResource(
    val dir: Path,
    val mode: String,
    val type: String,
    val name: String,
) : SymbolLookup {
    /**
     * For example, mode "data", type "t" and name "n" give "data.t.n", and any other mode gives
     * "t.n".
     */
    private val address: String = if (mode == "data") "data.$type.$name" else "$type.$name"

    override fun definition(context: TerraformIndex): StructureAnswer {
        val (file, block) = context.findBlock(dir, mode, name, type)
            ?: return StructureAnswer.withMessage(
                "$address is not declared in ${context.relativeLabel(dir)}.",
            )
        return StructureAnswer(
            listOf(context.buildHit(file, block.name!!.span, mode, container = block.address)),
        )
    }

    override fun usages(context: TerraformIndex): StructureAnswer {
        // Only references inside dir are searched, so readers in other directories are not found.
        val hits = context.findReferences(dir) { traversal ->
            if (mode == "data") {
                traversal.root.text == "data" && traversal.part(0) == type && traversal.part(1) == name
            } else {
                traversal.root.text == type && traversal.part(0) == name
            }
        }
        if (hits.isEmpty()) {
            return StructureAnswer.withMessage("Nothing in ${context.relativeLabel(dir)} reads $address.")
        }
        return StructureAnswer(hits)
    }
}
