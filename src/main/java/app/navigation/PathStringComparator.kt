/*
 * Orders paths by a delegate comparator and breaks its ties by comparing the paths' string forms.
 */
package app.navigation

import java.nio.file.Path

private class PathStringComparator(
    private val delegate: Comparator<Path>,
) : Comparator<Path> {
    override fun compare(
        first: Path,
        second: Path,
    ): Int {
        val delegateResult = delegate.compare(first, second)
        return if (delegateResult != 0) {
            delegateResult
        } else {
            // For example, /b/x and /a/y tied by the delegate come out with /a/y first.
            compareValues(first.toString(), second.toString())
        }
    }
}
