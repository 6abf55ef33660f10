package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.TerragruntConfig
import app.navigation.SymbolLookup
import app.navigation.TerraformIndex

/**
 * `count.index` / `each.key` / `each.value`. The definition is the enclosing block's repetition
 * attribute; the value only exists within that block.
 */
data class TfIteration(
    val file: TerragruntConfig,
    val block: TfBlock,
    /** The repetition attribute of [block], e.g. "count". */
    val attribute: String,
) : SymbolLookup {

    /**
     * The single hit sits on the attribute's name and shows its summarized value, e.g. `count = 3`.
     */
    override fun definition(context: TerraformIndex): StructureAnswer {
        // Returns a message rather than hits when [block] does not declare the attribute directly.
        val expr = block.attribute(attribute)
            ?: return StructureAnswer.withMessage("${block.address} has no $attribute.")
        val value = context.summarizeAttribute(expr)
        return StructureAnswer(
            listOf(context.buildHit(file, expr.nameSpan, attribute, "$attribute = $value", block.address))
        )
    }

    /**
     * Nothing is searched. Any attribute other than "count" is reported as `each`.
     */
    override fun usages(context: TerraformIndex): StructureAnswer =
        StructureAnswer.withMessage(
            "${if (attribute == "count") "count" else "each"} means the current repetition of " +
                "${block.address}, within that block only."
        )
}
