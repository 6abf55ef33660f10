package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.HelmChartIndex
import app.navigation.HelmSymbol

data class HelmDependency(
    val chart: HelmChart,
    val name: String,
) : HelmSymbol {
    // The subchart in charts/ whose chart name or folder name matches the dependency.
    override fun definition(context: HelmChartIndex): StructureAnswer {
        // The first subchart that matches by chart name or by folder name wins.
        val sub = context.getSubcharts(chart).firstOrNull {
            it.name == name || it.dir.fileName.toString() == name
        } ?: return StructureAnswer.withMessage(
            "$name is not in ${chart.name}'s charts/ folder: helm dependency build downloads it as an " +
                "archive.",
        )
        // If findInFile returns null, the answer holds no hits and no message.
        return StructureAnswer(listOfNotNull(context.findInFile(sub.chartFile, "chart")))
    }

    // Usages answer the same as the definition.
    override fun usages(context: HelmChartIndex) = definition(context)
}
