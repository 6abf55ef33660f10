/*
 * Works out which Helm symbol the caret is on, choosing a branch by where the file sits: in the
 * chart's templates folder, at the chart's own chart file, or in any other YAML file, which is
 * read as a values file of the chart that owns it. Each branch returns a HelmLocated that pairs
 * the symbol with whether the caret is on its declaration, or null when nothing applies. Within a
 * template, definitions are checked first, then invocations, then file names, then references, and
 * the first match wins.
 */
package app.navigation

import com.altatix.navigation.structure.helm.HelmChart
import com.altatix.navigation.structure.helm.HelmChartField
import com.altatix.navigation.structure.helm.HelmDefine
import com.altatix.navigation.structure.helm.HelmDependency
import com.altatix.navigation.structure.helm.HelmFile
import com.altatix.navigation.structure.helm.HelmLocated
import com.altatix.navigation.structure.helm.HelmNothing
import com.altatix.navigation.structure.helm.HelmValue
import java.nio.file.Path

/**
 * What the caret is on, per [HelmChartIndex.input]'s [targetPath][StructureInput.targetPath]
 * and [offset][StructureInput.offset], and whether the caret is on the symbol's declaration.
 */
object HelmLocator {

    /**
     * Returns `null` when the caret is on nothing to follow.
     */
    fun locate(index: HelmChartIndex): HelmLocated? {
        val path = index.input.targetPath
        val offset = index.input.offset
        val chart = index.findChart(path)

        // A path counts as a template or chart file only when findChart found a chart for it;
        // otherwise only the YAML branch below can match.
        if (chart != null && path.startsWith(chart.templates)) {
            return locateTemplate(index, chart, path, offset)
        }
        if (chart != null && path == chart.chartFile) {
            return locateChartFile(index, chart, offset)
        }
        if (HelmChartIndex.isYamlFile(path.fileName.toString())) {
            // A values file: the key under the caret declares that value
            val owner = index.findOwningChart(path) ?: return null
            return index.getDocument(path)
                ?.findByKeyOffset(offset)
                ?.let { HelmLocated(HelmValue(owner, it.path), declaration = true) }
        }
        return null
    }

    private fun locateTemplate(
        index: HelmChartIndex,
        chart: HelmChart,
        path: Path,
        offset: Int
    ): HelmLocated? {
        // A path under templates that the index has no template for gives null.
        val template = index.getTemplate(path) ?: return null

        // Definitions come before invocations, so a caret inside both spans counts as a
        // declaration.
        template.definitions.firstOrNull { it.span.contains(offset) }?.let {
            return HelmLocated(HelmDefine(chart, it.name), declaration = true)
        }
        template.invocations.firstOrNull { it.span.contains(offset) }?.let {
            return HelmLocated(HelmDefine(chart, it.name), declaration = false)
        }
        template.fileNames.firstOrNull { it.span.contains(offset) }?.let {
            return HelmLocated(HelmFile(chart, it.name), declaration = false)
        }

        // Prefer the smallest reference containing the caret
        val ref = template.refs.filter { it.span.contains(offset) }
            .minByOrNull { it.span.end - it.span.start } ?: return null
        // The part under the caret decides how much of the reference is followed. If the caret is
        // in the reference but between its parts, the whole reference is used. For example, with
        // three parts and the caret on the second, partIndex is 1.
        val partIndex = ref.parts.indexOfFirst { it.span.contains(offset) }
        val path = ref.path(if (partIndex >= 0) partIndex else ref.parts.lastIndex)
            ?: return HelmLocated(
                HelmNothing(
                    "This starts at a template variable, which the template sets as it runs; " +
                        "follow the line that sets it."
                ),
                declaration = false
            )

        // The first segment names the object the reference starts from. Only Values and Chart lead
        // to a chart symbol, and the rest carry a message. For example, the path Values, image,
        // tag gives HelmValue with image, tag.
        val symbol: HelmSymbol = when (path.first()) {
            "Values" -> HelmValue(chart, path.drop(1))
            "Chart" -> HelmChartField(chart, path.getOrNull(1))
            "Files" -> HelmNothing(".Files reads the chart's own files: put the caret on the path given to .Files.Get.")
            "Release" -> HelmNothing(
                "Helm sets .Release" + (path.getOrNull(1)?.let { ".$it" }.orEmpty()) +
                    " when the chart is installed or upgraded: the release's name, namespace and revision " +
                    "come from the helm command, not from the chart."
            )
            "Capabilities" -> HelmNothing(
                ".Capabilities is what the cluster supports (its Kubernetes version and APIs), read when the chart is installed."
            )
            "Template" -> HelmNothing(".Template is the template being rendered: its name and folder.")
            else -> HelmNothing(
                ".${path.joinToString(".")} is a field of what `.` holds here, which the chart does not say: " +
                    "it is whatever was passed to this template."
            )
        }
        return HelmLocated(symbol, declaration = false)
    }

    private fun locateChartFile(index: HelmChartIndex, chart: HelmChart, offset: Int): HelmLocated? {
        val document = index.getDocument(chart.chartFile) ?: return null

        // Values are tried before keys. A three-segment path that starts with dependencies and
        // ends with name, such as one list entry's name, points to that dependency.
        document.findByValueOffset(offset)?.let {
            if (it.path.size == 3 && it.path[0] == "dependencies" && it.path[2] == "name") {
                return HelmLocated(HelmDependency(chart, it.value), declaration = false)
            }
        }

        // A top-level key of the chart file declares a chart field
        document.findByKeyOffset(offset)?.let {
            // Nested keys of the chart file match nothing, and the method gives null.
            if (it.path.size == 1) {
                // The key "version" becomes "Version", the same spelling as .Chart.Version in
                // templates; "apiVersion" becomes "APIVersion", as .Chart.APIVersion is spelled.
                val key = it.path.first()
                val name = if (key == "apiVersion") "APIVersion" else key.replaceFirstChar { char -> char.uppercase() }
                return HelmLocated(HelmChartField(chart, name), declaration = true)
            }
        }
        return null
    }
}
