/*
 * Resolves a var.<name> reference within one module folder by combining the variable block with
 * values supplied from outside. Values come from three sources: module calls into the folder,
 * Terragrunt inputs and tfvars files, gathered in that order. Definition lists the declaration
 * first and then the values. fromDeclaration prefers values and falls back to reads, and usages
 * merges reads with values.
 */
package com.altatix.navigation.structure.terraform

import app.navigation.SymbolLookup
import app.navigation.TerraformIndex
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import java.nio.file.Path

/**
 * A `var.<name>` reference, resolved against the module folder [dir].
 */
data class TfVariable(
    val dir: Path,
    val name: String,
) : SymbolLookup {

    /**
     * Lands on the `variable "<name>"` block, followed by the values given to the variable.
     */
    override fun definition(context: TerraformIndex): StructureAnswer {
        val declaration = declaration(context)
        val values = values(context)
        // A missing declaration becomes an empty list, so values alone still give an answer. The
        // "not declared" message appears only when there is neither a declaration nor any value.
        val declarations = listOfNotNull(declaration)
        val hits = declarations + values
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage(
                "var.$name is not declared in ${context.relativeLabel(dir)}: " +
                    "it has no variable \"$name\" block.",
            )
        } else {
            StructureAnswer(hits)
        }
    }

    /**
     * Lists the values given to the variable; when there are none, the places that read it.
     */
    override fun fromDeclaration(context: TerraformIndex): StructureAnswer {
        val values = values(context)
        // Returning early here means the reads are never searched when any value exists.
        if (values.isNotEmpty()) return StructureAnswer(values)
        val references = usages(context)
        // Because values are empty at this point, usages holds only reads. When it has no hits,
        // its own message is replaced by one explaining that the default applies.
        return references.takeIf { it.hits.isNotEmpty() }
            ?: StructureAnswer.withMessage(
                "Nothing in this folder gives var.$name a value or reads it, " +
                    "so it takes its default.",
            )
    }

    override fun usages(context: TerraformIndex): StructureAnswer {
        // The predicate compares whole part text, so for name "region" it matches var.region but
        // not var.region_id.
        val hits =
            context.findReferences(dir) { it.root.text == "var" && it.part(0) == name } + values(context)
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("Nothing in this folder reads var.$name or gives it a value.")
        } else {
            StructureAnswer(hits)
        }
    }

    /** The `variable` block that declares it, with its default. */
    fun declaration(context: TerraformIndex): StructureHit? {
        val (file, variable) = context.findBlock(dir, "variable", name) ?: return null
        val default = variable.attribute("default")
        val detail =
            if (default != null) "default = ${context.summarizeAttribute(default)}" else "required: no default"
        // The `!!` relies on the block returned by findBlock having a name label, and throws if it
        // does not.
        return context.buildHit(file, variable.name!!.span, "variable", detail, variable.address)
    }

    /** Values given by module calls, Terragrunt inputs and tfvars files. */
    private fun values(context: TerraformIndex): List<StructureHit> {
        val fromModules =
            context.findModuleCallsTo(dir).mapNotNull { (file, call) ->
                call.attribute(name)?.let {
                    context.buildHit(
                        file,
                        it.nameSpan,
                        "argument",
                        "${call.address}: $name = ${context.summarizeAttribute(it)}",
                        call.address,
                    )
                }
            }
        val fromTerragrunt =
            context.findTerraformBlocksFor(dir).mapNotNull { (file, _) ->
                file.inputs.firstOrNull { it.name == name }?.let {
                    context.buildHit(
                        file,
                        it.nameSpan,
                        "terragrunt",
                        "inputs.$name = ${context.summarizeAttribute(it)}",
                        "inputs",
                    )
                }
            }
        val fromTfvars =
            context.findVarFilesIn(dir).mapNotNull { file ->
                file.attributes.firstOrNull { it.name == name }?.let {
                    // No container is passed for tfvars hits, unlike the other two sources.
                    context.buildHit(file, it.nameSpan, "tfvars", "$name = ${context.summarizeAttribute(it)}")
                }
            }
        return fromModules + fromTerragrunt + fromTfvars
    }
}
