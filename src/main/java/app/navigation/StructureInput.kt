/*
 * Bundles two paths and source text, turning a 0-based line and column into a clamped UTF-8 byte
 * offset.
 */
package app.navigation

import java.nio.file.Path

class StructureInput(
    val sourcePath: Path,
    val targetPath: Path,
    text: String,
    line: Int,
    column: Int,
) {
    val locator = SpanLocator(text)
    val offset = locator.toByteOffset(line, column)
    val pathIndex = ProjectScanner(sourcePath, targetPath, text)
}
