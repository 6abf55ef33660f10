/*
 * Answers definition and usage lookups for a named Helm define. Both methods gather the templates
 * of every chart in the tree from the index and scan each template's parsed definitions or
 * invocations for an exact name match. Each match becomes a location through findInTemplate. When
 * nothing matches, the answer holds only a message.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer
import app.navigation.HelmChartIndex
import app.navigation.HelmSymbol

data class HelmDefine(
    val chart: HelmChart,
    val name: String,
) : HelmSymbol {
    // Every define of this name in the templates of the chart and its subcharts.
    override fun definition(context: HelmChartIndex): StructureAnswer {
        // The templates of all charts in the tree are flattened into one list, so hits follow tree
        // order and then template order within each chart.
        val templates = context.getChartTree(chart).flatMap { context.listTemplates(it) }
        val hits = buildList {
            // Matching is exact and case-sensitive. Two defines with the same name each add their
            // own hit rather than being merged.
            for (template in templates) for (define in template.definitions) if (define.name == name) {
                add(
                    context.findInTemplate(
                        template,
                        define.span,
                        "define",
                        container = "define \"$name\"",
                    ),
                )
            }
        }
        return if (hits.isEmpty()) {
            // The message names chart.top, not chart itself.
            StructureAnswer.withMessage("No template of ${chart.top.name} or its subcharts defines \"$name\".")
        } else {
            StructureAnswer(hits)
        }
    }

    // Every invocation of this name in the templates of the chart and its subcharts.
    override fun usages(context: HelmChartIndex): StructureAnswer {
        val templates = context.getChartTree(chart).flatMap { context.listTemplates(it) }
        val hits = buildList {
            for (template in templates) for (use in template.invocations) if (use.name == name) {
                // Each usage hit keeps the invocation's own container, while definition hits all
                // use the fixed define "name" container.
                add(context.findInTemplate(template, use.span, "reference", container = use.container))
            }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("Nothing includes \"$name\".")
        } else {
            StructureAnswer(hits)
        }
    }
}
