package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex

/**
 * A Terraform symbol with no navigation answer: both lookups return [message].
 */
data class TfNothing(val message: String) : SymbolLookup {
    /**
     * Both lookups return the same message, so the answer does not show which lookup was asked.
     */
    override fun definition(context: TerraformIndex): StructureAnswer = StructureAnswer.withMessage(message)

    override fun usages(context: TerraformIndex): StructureAnswer = StructureAnswer.withMessage(message)
}
