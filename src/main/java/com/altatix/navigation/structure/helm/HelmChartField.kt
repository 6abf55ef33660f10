package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import app.navigation.HelmChartIndex
import app.navigation.HelmSymbol

/**
 * A `.Chart.<field>` field, named as templates spell it (the Chart.yaml key
 * starts lowercase). definition() is the field's row in Chart.yaml; usages()
 * the .Chart.<field> references in this chart's templates.
 */
data class HelmChartField(
    val chart: HelmChart,
    val field: String?,
) : HelmSymbol {

    override fun definition(context: HelmChartIndex): StructureAnswer {
        // An unreadable Chart.yaml gives a message, even when field is null.
        val meta = context.getDocument(chart.chartFile)
            ?: return StructureAnswer.withMessage("${chart.name} has no readable Chart.yaml.")
        if (field == null) {
            // No field: go to Chart.yaml itself.
            return StructureAnswer(listOfNotNull(context.findInFile(chart.chartFile, "chart")))
        }
        // Templates write the field with an initial capital, so the first letter is lowered to get
        // the Chart.yaml key, e.g. Name becomes name; APIVersion is the one field read from apiVersion.
        val camelName = if (field == "APIVersion") "apiVersion" else field.replaceFirstChar { it.lowercase() }
        // A one-element path, so only a top-level Chart.yaml key can match.
        val entry = meta.findByPath(listOf(camelName))
            ?: return StructureAnswer.withMessage("${chart.name}'s Chart.yaml does not set $camelName.")
        return StructureAnswer(
            listOf(context.findInDocument(meta, entry.key, "chart", "$camelName: ${entry.value}", camelName))
        )
    }

    override fun usages(context: HelmChartIndex): StructureAnswer {
        // A reference matches only when its path is exactly Chart plus field, so a null field
        // matches only bare .Chart references.
        val sites = context.listTemplates(chart).flatMap { template ->
            template.refs
                .filter { ref -> ref.path() == listOfNotNull("Chart", field) }
                .map { ref ->
                    context.findInTemplate(
                        template,
                        Span(ref.parts.first().span.start, ref.parts.last().span.end),
                        kind = "reference",
                        container = ref.container,
                    )
                }
        }
        return if (sites.isEmpty()) {
            StructureAnswer.withMessage("No template of ${chart.name} reads .Chart${field?.let { ".$it" }.orEmpty()}.")
        } else {
            StructureAnswer(sites)
        }
    }
}
