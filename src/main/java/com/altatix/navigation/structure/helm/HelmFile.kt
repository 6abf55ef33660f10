/*
 * Locates a file that templates read through .Files.Get. The definition only shows the file if the
 * resolved path stays inside the chart folder, and gives a message otherwise. The usages are
 * template references whose file name equals the path exactly.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.HelmChartIndex
import app.navigation.HelmSymbol

data class HelmFile(
    val chart: HelmChart,
    val path: String,
) : HelmSymbol {
    // Shows the named file when it lies inside the chart's folder.
    override fun definition(context: HelmChartIndex): StructureAnswer {
        // Normalizing before startsWith means a path such as ../values.yaml escapes the folder and
        // is rejected.
        val file = chart.dir.resolve(path).normalize().takeIf { it.startsWith(chart.dir) }
        val hit = file?.let { context.findInFile(it, "file") }
        return if (hit != null) {
            StructureAnswer(listOf(hit))
        } else {
            StructureAnswer.withMessage("$path is not in ${chart.name}'s folder, so .Files.Get reads nothing.")
        }
    }

    // Only this chart's own templates are searched.
    override fun usages(context: HelmChartIndex): StructureAnswer {
        val hits = context.listTemplates(chart).flatMap { template ->
            template.fileNames
                .filter { it.name == path }
                .map { context.findInTemplate(template, it.span, "reference", container = it.container) }
        }
        // An empty list is returned as it is, with no message, unlike definition.
        return StructureAnswer(hits)
    }
}
