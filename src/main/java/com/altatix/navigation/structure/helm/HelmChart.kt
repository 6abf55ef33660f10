package com.altatix.navigation.structure.helm

import java.nio.file.Files
import java.nio.file.Path

/**
 * One chart directory. [parent] is the enclosing chart (null for the root
 * chart).
 */
data class HelmChart(
    val dir: Path,
    val name: String,
    val parent: HelmChart?,
    val key: String?,
) {
    /**
     * These paths are resolved on every read, not cached.
     */
    val chartFile: Path get() = dir.resolve(CHART_FILE)
    /**
     * Uses values.yaml if it exists, else values.yml without checking that one exists.
     */
    val values: Path get() = dir.resolve("values.yaml").let { if (Files.exists(it)) it else dir.resolve("values.yml") }
    val templates: Path get() = dir.resolve("templates")

    /** The root of this chart's tree. */
    val top: HelmChart get() = parent?.top ?: this

    companion object {
        const val CHART_FILE = "Chart.yaml"
    }
}
