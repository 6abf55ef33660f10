/*
 * Orders paths by a delegate comparator and breaks its ties by depth below root, so shallower
 * paths come first.
 */
package app.navigation

import java.nio.file.Path

private class DepthComparator(
    private val delegate: Comparator<Path>,
    private val root: Path,
) : Comparator<Path> {
    override fun compare(
        first: Path,
        second: Path,
    ): Int {
        val delegateResult = delegate.compare(first, second)
        return if (delegateResult != 0) {
            delegateResult
        } else {
            // For example, under root /w the path /w/a/x has 2 names and sorts before /w/a/b/x,
            // which has 3.
            compareValues(
                root.relativize(first).nameCount,
                root.relativize(second).nameCount,
            )
        }
    }
}
