/*
 * Finds where a `.Values` path of a Helm chart is set and which templates read it, and answers
 * definition, declaration and usage requests with those places. The setter lookups search the
 * chart's values.yaml, its other values files, the parent chart's files and a subchart's
 * values.yaml when the path starts with that subchart's key. Template reads are searched in the
 * chart and, when the first key names a subchart, in that subchart with the key dropped. Every hit
 * is built through the shared HelmChartIndex, and an empty result becomes a message.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import app.navigation.HelmChartIndex
import app.navigation.HelmSymbol
import app.navigation.ValuesPaths

/**
 * A path under `.Values`.
 *
 * A value can be set in several places:
 *
 *  1. the chart's own `values.yaml`
 *  2. the chart's other values files
 *  3. the parent chart, when this chart is a dependency — for `global.*` as it is, and for
 *     anything else under the chart's key
 *  4. a dependency chart's own `values.yaml`, when the path starts with that dependency's key
 *
 * This names the declaration in each, plus the templates that read the path.
 */
data class HelmValue(val chart: HelmChart, val path: List<String>) : HelmSymbol {

    private companion object {
        const val VALUES = "Values"
    }

    /**
     * The trailing dot is removed so the display name never ends in a bare dot.
     */
    private val name: String get() = ".Values.${ValuesPaths.toDotted(path)}".removeSuffix(".")

    override fun definition(context: HelmChartIndex): StructureAnswer {
        // An empty path is the `.Values` root itself, so the answer is the default values file
        // rather than a key in it.
        if (path.isEmpty()) {
            return StructureAnswer(
                listOfNotNull(context.findInFile(chart.values, "default", "${chart.name}'s default values")),
            )
        }
        val hits = setters(context)
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage(
                "$name is not set in ${chart.name}'s values.yaml or any of its values files, " +
                    "so the template gets nothing there unless it gives a default.",
            )
        } else {
            StructureAnswer(hits)
        }
    }

    override fun fromDeclaration(context: HelmChartIndex): StructureAnswer {
        // The default declaration is left out when the request comes from the chart's own
        // values.yaml, since that entry is where the user already is; template reads always follow
        // it.
        val hits = listOfNotNull(
            if (context.input.targetPath == chart.values) null else defaults(context),
        ) + reads(context)
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No template of ${chart.name} reads $name.")
        } else {
            StructureAnswer(hits)
        }
    }

    override fun usages(context: HelmChartIndex): StructureAnswer {
        val own = context.input.targetPath
        // Hits in the file being viewed are dropped so the starting place is not listed as its own
        // usage.
        val files = overrides(context).filterNot { it.file == own }
        val hits = reads(context) + files
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No template of ${chart.name} reads $name, and no values file sets it.")
        } else {
            StructureAnswer(hits)
        }
    }

    /** Every declaration that may set this value. */
    private fun setters(context: HelmChartIndex): List<StructureHit> = buildList {
        // Hits come out in this order: default, chart overrides, parent files, subchart default.
        addAll(listOfNotNull(defaults(context)))
        addAll(overrides(context))
        addAll(fromParent(context))
        addAll(subchartDefaults(context))
    }

    private fun defaults(context: HelmChartIndex): StructureHit? {
        val document = context.getDocument(chart.values) ?: return null
        val entry = document.findByPath(path)
        if (entry != null) {
            return context.findInDocument(document, entry.key, "default",
                "${ValuesPaths.toDotted(path)}: ${entry.value}", ValuesPaths.toDotted(path))
        }
        // With no exact entry, the nearest entry found by prefix is offered instead, and its label
        // says that it sets a different path.
        val nearest = document.findByPathPrefix(path)
        return nearest?.let {
            context.findInDocument(document, it.key, "default",
                "sets ${ValuesPaths.toDotted(it.path)}, not ${ValuesPaths.toDotted(path)}",
                ValuesPaths.toDotted(it.path))
        }
    }

    /**
     * Only exact matches count in the other values files, with no prefix fallback.
     */
    private fun overrides(context: HelmChartIndex): List<StructureHit> = context.getValuesFiles(chart).mapNotNull { document ->
        document.findByPath(path)?.let {
            context.findInDocument(document, it.key, "override",
                "${ValuesPaths.toDotted(path)}: ${it.value}", ValuesPaths.toDotted(path))
        }
    }

    private fun fromParent(context: HelmChartIndex): List<StructureHit> {
        val parent = chart.parent ?: return emptyList()
        // A parent holds a dependency's values under the dependency's key, so path [auth,
        // password] for key redis is looked up as [redis, auth, password]; the chart name stands
        // in when the key is null.
        val resolved = if (path.firstOrNull() == "global") path else listOf(chart.key ?: chart.name) + path
        // The parent's values.yaml is searched first, then its other values files.
        val documents = listOfNotNull(context.getDocument(parent.values)) + context.getValuesFiles(parent)
        return documents.mapNotNull { document ->
            document.findByPath(resolved)?.let {
                context.findInDocument(document, it.key, "parent",
                    "${ValuesPaths.toDotted(resolved)}: ${it.value}", ValuesPaths.toDotted(resolved))
            }
        }
    }

    private fun subchartDefaults(context: HelmChartIndex): List<StructureHit> {
        // Path [redis, port] finds the subchart keyed redis and looks up [port] in its
        // values.yaml.
        val key = path.firstOrNull() ?: return emptyList()
        val sub = context.getSubcharts(chart).firstOrNull { it.key == key } ?: return emptyList()
        val document = context.getDocument(sub.values) ?: return emptyList()
        val rest = path.drop(1)
        return listOfNotNull(
            document.findByPath(rest)?.let {
                context.findInDocument(document, it.key, "subchart",
                    "${ValuesPaths.toDotted(path.drop(1))}: ${it.value}", ValuesPaths.toDotted(path.drop(1)))
            },
        )
    }

    private fun reads(context: HelmChartIndex): List<StructureHit> {
        val key = path.firstOrNull()
        // A subchart's templates see the value without the parent's key, so they are searched with
        // the first key dropped.
        val subchart = if (key != null) context.getSubcharts(chart).firstOrNull { it.key == key } else null
        return readsIn(context, chart, path) + (subchart?.let { readsIn(context, it, path.drop(1)) } ?: emptyList())
    }

    /** Every template of [chart] that reads `.Values` under or at [path]. */
    private fun readsIn(context: HelmChartIndex, chart: HelmChart, path: List<String>): List<StructureHit> {
        val full = listOf(HelmValue.VALUES) + path
        return context.listTemplates(chart).flatMap { template ->
            template.refs.mapNotNull { ref ->
                val refPath = ref.path() ?: return@mapNotNull null
                if (!ValuesPaths.matchesPrefix(refPath, full)) return@mapNotNull null
                // Index of the part that matches the last key of `full`.
                val end = full.size - 1 - ref.dot!!.size
                // A context path longer than full leaves no part for the value's last key, e.g.
                // dot [Values, image, tag] against full [Values, image] gives -2.
                if (end < 0) return@mapNotNull null
                // The span stops at the value's last key, so deeper parts of the reference stay
                // unhighlighted.
                context.findInTemplate(
                    template, Span(ref.parts.first().span.start, ref.parts[end].span.end), "reference",
                    container = ref.container,
                )
            }
        }
    }
}
