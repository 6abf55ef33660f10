package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex

/**
 * A `module "x"` argument, answered through the child module's [TfVariable]: its definition is
 * the variable's declaration and its usages are the variable's.
 */
internal data class TfModuleInput(val variable: TfVariable) : SymbolLookup {
    override fun definition(context: TerraformIndex): StructureAnswer {
        // Null means the child module declares no such variable.
        val declaration = variable.declaration(context)
        return if (declaration == null) {
            StructureAnswer.withMessage(
                "The module in ${context.relativeLabel(variable.dir)} has no variable " +
                    "\"${variable.name}\", so Terraform refuses this argument.",
            )
        } else {
            StructureAnswer(listOf(declaration))
        }
    }

    /**
     * An argument has no usages of its own; inside the child, they are the variable's.
     */
    override fun usages(context: TerraformIndex): StructureAnswer = variable.usages(context)
}
