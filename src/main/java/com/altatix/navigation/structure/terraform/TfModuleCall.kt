/*
 * Answers lookups for a module call in dir by finding its "module" block through the index.
 * Following it from its declaration passes control to TfModuleSource with the calling file's
 * parent directory. definition shows the block's name together with its summarized source. usages
 * collects references whose root is "module" and whose first part equals name.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex
import java.nio.file.Path

/**
 * A `module.name` call declared in [dir].
 *
 * Following it from its declaration goes on to the module's source through [TfModuleSource].
 */
internal data class TfModuleCall(val dir: Path, val name: String) : SymbolLookup {
    override fun fromDeclaration(context: TerraformIndex): StructureAnswer {
        // When no block is found, this falls back to definition, which returns the not-declared
        // message.
        val (file, call) = context.findBlock(dir, "module", name) ?: return definition(context)
        return TfModuleSource(file.path.parent, call).definition(context)
    }

    override fun definition(context: TerraformIndex): StructureAnswer {
        val (file, call) =
            context.findBlock(dir, "module", name)
                ?: return StructureAnswer.withMessage(
                    "module.$name is not declared in ${context.relativeLabel(dir)}.",
                )
        // A call with no source attribute gets a null summary instead of failing.
        val source = call.attribute("source")?.let { "source = ${context.summarizeAttribute(it)}" }
        return StructureAnswer(
            listOf(
                context.buildHit(file, call.name!!.span, "module", source, call.address),
            ),
        )
    }

    override fun usages(context: TerraformIndex): StructureAnswer {
        val hits =
            context.findReferences(dir) { expression ->
                expression.root.text == "module" && expression.part(0) == name
            }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("Nothing in ${context.relativeLabel(dir)} reads module.$name's outputs.")
        } else {
            StructureAnswer(hits)
        }
    }
}
