/*
 * Sorts paths whose file text contains "[workspace]" ahead of those without it, and treats two
 * paths in the same case as tied.
 */
package app.navigation

import java.nio.file.Files
import java.nio.file.Path

private class WorkspaceRootComparator : Comparator<Path> {
    override fun compare(
        first: Path,
        second: Path,
    ): Int {
        val firstHasWorkspace = containsWorkspace(first)
        val secondHasWorkspace = containsWorkspace(second)
        // The arguments are swapped because false sorts before true.
        return compareValues(secondHasWorkspace, firstHasWorkspace)
    }

    private fun containsWorkspace(path: Path): Boolean {
        // Any read failure, such as a missing file, counts as having no marker.
        return runCatching { Files.readString(path).contains("[workspace]") }.getOrDefault(false)
    }
}
