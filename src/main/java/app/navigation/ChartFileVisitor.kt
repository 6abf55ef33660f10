/*
 * Searches a file tree for a file named Chart.yaml. It sets the shared found flag and stops the
 * walk at the first match. Folders named in ProjectScanner.skippedNames are pruned, unless the
 * folder is the root the walk started from. The caller owns the flag and reads it once the walk
 * ends.
 */
package app.navigation

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

class ChartFileVisitor(
    private val root: Path,
    private val found: Ref.BooleanRef
) : SimpleFileVisitor<Path>() {

    // Skip ignored folders, but never the root itself
    override fun preVisitDirectory(path: Path, attributes: BasicFileAttributes): FileVisitResult =
        if (path != root && ProjectScanner.skippedNames.contains(path.fileName.toString())) {
            FileVisitResult.SKIP_SUBTREE
        } else {
            FileVisitResult.CONTINUE
        }

    override fun visitFile(path: Path, attributes: BasicFileAttributes): FileVisitResult {
        if (path.fileName.toString() == "Chart.yaml") {
            found.element = true
            return FileVisitResult.TERMINATE
        }
        return FileVisitResult.CONTINUE
    }

    /**
     * A file that cannot be read does not end the search, and the walk goes on.
     */
    override fun visitFileFailed(path: Path, exception: IOException) = FileVisitResult.CONTINUE
}
