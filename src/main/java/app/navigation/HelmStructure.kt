package app.navigation

import com.altatix.navigation.structure.StructureAnswer
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * Follows a symbol to where it is defined (Helm charts): values to `values.yaml`, helpers to their definition.
 */
class HelmStructure : StructureProvider {

    override val title: String = "Helm"

    override fun handlesFile(root: Path, file: Path): Boolean {
        // The nearest folder above the file, within root, that holds a Chart.yaml
        val nearest = generateSequence(file.parent) { it.parent }
            .takeWhile { it.startsWith(root) }
            .firstOrNull { Files.isRegularFile(it.resolve("Chart.yaml")) }
        if (nearest != null) {
            // Inside a chart, only template files and YAML files are handled.
            return file.startsWith(nearest.resolve("templates")) || HelmChartIndex.isYamlFile(file.fileName.toString())
        }
        // Outside any chart, a values file counts only if some chart lies under root.
        return HelmChartIndex.isValuesFile(file) && scanForChart(root)
    }

    override fun analyze(input: StructureInput): StructureAnswer {
        val index = HelmChartIndex(input)
        return HelmLocator.locate(index)
            ?.let { if (it.declaration) it.symbol.fromDeclaration(index) else it.symbol.definition(index) }
            ?: StructureAnswer.withMessage(NOTHING_HERE)
    }

    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val index = HelmChartIndex(input)
        // The fallback lists usages wherever the caret is, declaration or not.
        return HelmLocator.locate(index)?.symbol?.usages(index)
            ?: StructureAnswer.withMessage(NOTHING_HERE)
    }

    /**
     * Whether a Chart.yaml lies under [root], at most six levels down.
     */
    private fun scanForChart(root: Path): Boolean {
        val found = Ref.BooleanRef()
        return try {
            Files.walkFileTree(root, emptySet(), 6, ChartFileVisitor(root, found))
            found.element
        } catch (e: IOException) {
            // A root that cannot be walked counts as holding no chart.
            false
        }
    }

    private companion object {
        const val NOTHING_HERE =
            "Nothing to follow here. Put the caret on a .Values, .Chart or .Files reference, an include's name, or a key of a values file."
    }
}
