/*
 * Finds Helm charts under the input's source root and caches the parsed Chart.yaml, values and
 * template files by path. A file is matched to a chart by walking up to the nearest directory that
 * holds Chart.yaml. A chart inside a parent's "charts" directory is linked to that parent as a
 * subchart and keyed by its dependency alias when one is declared. The full chart list is built
 * lazily on first use. It decides which chart owns a values file, falling back to name matching or
 * the longest shared path when no chart directory encloses the file.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.helm.HelmChart
import java.nio.file.Files
import java.nio.file.Path

class HelmChartIndex(
    val input: StructureInput,
) {
    val root: Path
        get() = input.sourcePath

    /**
     * getOrPut treats a stored null as absent, so a path whose text cannot be read is read again
     * on every call rather than served from the cache.
     */
    private val documents = HashMap<Path, ValuesIndex?>()
    private val templates = HashMap<Path, TemplateIndex?>()
    private val charts = HashMap<Path, HelmChart?>()
    /**
     * Scanning every Chart.yaml is deferred until ownership or values-file lookup first needs the
     * whole chart list.
     */
    private val allCharts = lazy { loadAllCharts() }

    fun getDocument(path: Path): ValuesIndex? =
        documents.getOrPut(path) {
            input.pathIndex.readText(path)?.let { ValuesIndex.load(path, it) }
        }

    fun getTemplate(path: Path): TemplateIndex? =
        templates.getOrPut(path) {
            input.pathIndex.readText(path)?.let { TemplateIndex.load(path, it) }
        }

    /**
     * The walk starts at the file's parent and stops on leaving root. For
     * root/app/templates/deploy.yaml it checks root/app/templates, then root/app.
     */
    fun findChart(path: Path): HelmChart? =
        generateSequence(path.parent) { it.parent }
            .takeWhile { it.startsWith(root) }
            .firstOrNull { Files.isRegularFile(it.resolve(CHART_FILE)) }
            ?.let(::loadChart)

    fun loadChart(path: Path): HelmChart? =
        charts.getOrPut(path) {
            val document = getDocument(path.resolve(CHART_FILE)) ?: return@getOrPut null
            // Falls back to the directory name when Chart.yaml has no top-level name entry.
            val name = document.findByPath(listOf("name"))?.value ?: path.fileName.toString()
            // A chart nested under a parent's "charts" directory is a subchart of that parent
            val parent = path.parent
                ?.takeIf { it.fileName?.toString() == "charts" }
                ?.parent
                ?.takeIf { it.startsWith(root) && Files.isRegularFile(it.resolve(CHART_FILE)) }
                ?.let(::loadChart)

            // Only subcharts get a key. For a dependency named "redis" with alias "cache" in the
            // parent's Chart.yaml, the key is "cache", and without an alias it is "redis".
            HelmChart(
                dir = path,
                name = name,
                parent = parent,
                key = parent?.let { resolveAlias(it, name) ?: name },
            )
        }

    fun getSubcharts(chart: HelmChart): List<HelmChart> =
        input.pathIndex.listDirectories(chart.dir.resolve("charts"))
            .filter { Files.isRegularFile(it.resolve(CHART_FILE)) }
            .mapNotNull(::loadChart)

    fun getChartTree(chart: HelmChart): List<HelmChart> = collectTree(chart.top)

    /**
     * Depth-first order: each chart comes before its subcharts' trees.
     */
    private fun collectTree(chart: HelmChart): List<HelmChart> = buildList {
        add(chart)
        getSubcharts(chart).forEach { addAll(collectTree(it)) }
    }

    /**
     * Scans every indexed file and keeps only those under the chart's templates path.
     */
    fun listTemplates(chart: HelmChart): List<TemplateIndex> =
        input.pathIndex.filterFiles(::acceptAll)
            .filter { it.startsWith(chart.templates) }
            .mapNotNull(::getTemplate)

    fun getValuesFiles(chart: HelmChart): List<ValuesIndex> {
        // Values paths already claimed by a chart are excluded, so only additional values files
        // are returned.
        val chartValues = allCharts.value.map { it.values }.toSet()

        return input.pathIndex.filterFiles(::isYamlName)
            .asSequence()
            .filter(::isValuesFile)
            .filter {
                it !in chartValues &&
                    it.fileName.toString() != CHART_FILE &&
                    !isTemplate(it) &&
                    findOwningChart(it) == chart
            }
            .mapNotNull(::getDocument)
            .toList()
    }

    fun findOwningChart(path: Path): HelmChart? {
        findChart(path)?.let { return it }

        // Only top-level charts compete. With none or one, that result is returned without any
        // matching.
        val candidates = allCharts.value.filter { it.parent == null }
        if (candidates.size <= 1) return candidates.firstOrNull()

        // Each path segment loses its extension and is lowercased. For env/web-prod.yaml, the
        // segment "web-prod" matches a chart named "web", and the longest matching chart name
        // wins.
        val segments = root.relativize(path)
            .map { it.toString().substringBeforeLast('.').lowercase() }

        val matched = candidates
            .filter { chart ->
                segments.any {
                    it.contains(chart.name.lowercase()) ||
                        it.contains(chart.dir.fileName.toString().lowercase())
                }
            }
            .maxByOrNull { it.name.length }

        // Otherwise pick the chart sharing the longest leading path with the file
        return matched ?: candidates.maxByOrNull { chart ->
            chart.dir.zip(path).takeWhile { (left, right) -> left == right }.size
        }
    }

    fun findInDocument(
        index: ValuesIndex,
        span: Span,
        kind: String,
        detail: String?,
        container: String?,
    ) = index.document.toHit(index.path, span, kind, detail, container)

    /**
     * When no container is given, it defaults to the template's path relative to root.
     */
    fun findInTemplate(
        index: TemplateIndex,
        span: Span,
        kind: String,
        detail: String? = null,
        container: String? = null,
    ) = index.source.toHit(index.path, span, kind, detail, container ?: root.relativize(index.path).toString())

    fun findInFile(
        path: Path,
        kind: String,
        detail: String? = null,
    ) = input.pathIndex.readText(path)?.let {
        // Span(0, 0) anchors the hit at the start of the file.
        SpanLocator(it).toHit(path, Span(0, 0), kind, detail)
    }

    private fun resolveAlias(chart: HelmChart, name: String): String? {
        val entries = getDocument(chart.chartFile)?.entries.orEmpty()
        // Matches an entry such as dependencies/0/name equal to the chart name, then reads the
        // alias stored under the same middle segment.
        val dependencyKey = entries
            .firstOrNull { entry ->
                entry.path.size == 3 &&
                    entry.path[0] == "dependencies" &&
                    entry.path[2] == "name" &&
                    entry.value == name
            }
            ?.path?.get(1) ?: return null
        return entries.firstOrNull { it.path == listOf("dependencies", dependencyKey, "alias") }?.value
    }

    /**
     * True only when the file sits inside its enclosing chart's templates directory.
     */
    private fun isTemplate(path: Path) = findChart(path)?.let { path.startsWith(it.templates) } == true

    private fun loadAllCharts() = input.pathIndex.filterFiles(::isChartFile)
        .mapNotNull { loadChart(it.parent) }

    companion object {
        private const val CHART_FILE = "Chart.yaml"

        /**
         * The extension check is case-sensitive.
         */
        fun isYamlFile(path: String) = path.endsWith(".yaml") || path.endsWith(".yml")
        /**
         * The "values" check on the file name ignores case, but the parent-directory check
         * requires exactly "values".
         */
        fun isValuesFile(path: Path) = isYamlFile(path.fileName.toString()) &&
            (path.fileName.toString().lowercase().contains("values") || path.parent?.fileName?.toString() == "values")

        private fun isYamlName(path: String) = isYamlFile(path)
        private fun isChartFile(path: String) = path == CHART_FILE
        private fun acceptAll(path: String) = true
    }
}
