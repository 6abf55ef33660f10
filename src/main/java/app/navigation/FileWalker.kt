/*
 * Supplies the visitor that PackageFinder passes to Files.walkFileTree, feeding each regular file
 * to the action so that matching stays within the package being searched.
 */
package app.navigation

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

// Visits regular files, skipping nested directories that contain their own build file.
class FileWalker(
    private val root: Path,
    private val action: (Path) -> Unit,
) : SimpleFileVisitor<Path>() {
    /**
     * The given root is never skipped, even when it holds a build file itself.
     */
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
        if (dir != root && PackageFinder.hasBuildFile(dir)) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (attrs.isRegularFile) action(file)
        return FileVisitResult.CONTINUE
    }

    /**
     * Unreadable entries are ignored, so one failure does not end the walk.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
}
