/*
 * Answers both definition and usages with the same stored message and never queries the index.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.HelmChartIndex
import app.navigation.HelmSymbol

// A symbol that only answers with a message.
data class HelmNothing(val message: String) : HelmSymbol {
    override fun definition(context: HelmChartIndex) = StructureAnswer.withMessage(message)
    override fun usages(context: HelmChartIndex) = StructureAnswer.withMessage(message)
}
