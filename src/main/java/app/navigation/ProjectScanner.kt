/*
 * Reads project files for navigation, with one path's content supplied from memory instead of
 * disk. A single lazy walk from root collects regular files, prunes directories named in
 * skippedNames (never root itself) and stops at 200,000 files. filterFiles matches file names
 * against that cached list, while listFiles and listDirectories read one directory directly. IO
 * failures yield null or an empty list rather than throwing.
 */
package app.navigation

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Filesystem access that skips tool and build directories. */
class ProjectScanner(
    val root: Path,
    private val inlineFile: Path,
    private val inlineContent: String,
) {
    /**
     * inlineFile is checked before any disk access, so its content is returned even if no such
     * file exists.
     */
    fun readText(file: Path): String? = when {
        file == inlineFile -> inlineContent

        else -> try {
            // The cap is 4 MiB; larger files, directories and missing paths give null.
            if (Files.isRegularFile(file) && Files.size(file) <= 4_194_304L) Files.readString(file) else null
        } catch (e: IOException) {
            null
        }
    }

    fun listFiles(path: Path): List<Path> = try {
        Files.list(path).use { it.filter(::isFile).sorted().toList() }
    } catch (e: IOException) {
        emptyList()
    }

    fun listDirectories(path: Path): List<Path> = try {
        Files.list(path).use { it.filter(::isDirectory).sorted().toList() }
    } catch (e: IOException) {
        emptyList()
    }

    fun filterFiles(predicate: (String) -> Boolean): List<Path> =
        cachedFiles.filter { predicate(it.fileName.toString()) }

    /**
     * Built on the first filterFiles call and never refreshed, so files added later are not seen.
     */
    private val cachedFiles: List<Path> by lazy { walkFiles() }

    /** Walks the tree once, skipping the names in [skippedNames] and stopping at 200,000 files. */
    private fun walkFiles(): List<Path> {
        val found = ArrayList<Path>()
        try {
            Files.walkFileTree(
                root,
                object : SimpleFileVisitor<Path>() {
                    // A root named "build" is still walked, but root/app/build is skipped.
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = if (dir != root && dir.fileName.toString() in skippedNames) {
                        FileVisitResult.SKIP_SUBTREE
                    } else {
                        FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (attrs.isRegularFile) found.add(file)
                        // Checked after adding, so at most 200,000 paths are kept.
                        return if (found.size >= 200_000) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                    }

                    // An unreadable entry is skipped instead of ending the walk.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
                },
            )
        } catch (e: IOException) {
        }
        // A walk cut short still returns what it found, in path order.
        return found.sorted()
    }

    private fun isFile(path: Path): Boolean = Files.isRegularFile(path)

    private fun isDirectory(path: Path): Boolean = Files.isDirectory(path)

    companion object {
        val skippedNames = setOf(
            ".git", ".hg", ".svn", "node_modules", ".terraform", ".terragrunt-cache",
            "build", "dist", "target", "out", ".gradle", ".idea", ".vscode", "vendor",
            ".venv", "venv", "__pycache__", ".next", ".nuxt", ".cache",
        )
    }
}
