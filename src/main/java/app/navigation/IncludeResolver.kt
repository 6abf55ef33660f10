package app.navigation

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Finds the counterpart of a C/C++ file inside a workspace: the source file for
 * a header, or the header for a source file, as a workspace-relative path.
 */
internal object IncludeResolver {
  private val headerExtensions = listOf("hpp", "hh", "hxx", "h++", "h", "inl", "ipp", "tpp")
  private val sourceExtensions = listOf("cpp", "cc", "cxx", "c++", "c", "mm", "m")
  private val headerExtensionSet = headerExtensions.toSet()
  private val sourceExtensionSet = sourceExtensions.toSet()

  fun isCppFile(path: String): Boolean {
    val extension = extensionOf(path)
    return extension in headerExtensionSet || extension in sourceExtensionSet
  }

  /**
   * Looks under [root] for a file with the same base name and the opposite kind
   * of extension, first next to [file] and then in the usual
   * include/source sibling directories. Returns the relative path or null.
   */
  fun findCounterpart(root: Path, file: String): String? {
    // Backslashes become slashes and leading slashes are dropped, so "\\a\\b.h" becomes "a/b.h"
    // and always resolves relative to root.
    val normalized = file.replace('\\', '/').trimStart('/')
    val fileExtension = extensionOf(normalized)
    val targetExtensions = when {
      fileExtension in headerExtensionSet -> sourceExtensions
      fileExtension in sourceExtensionSet -> headerExtensions
      else -> return null
    }

    val directory = parentDirOf(normalized)
    val stem = baseNameOf(normalized)
    if (stem.isEmpty()) return null

    val rootAbs = root.toAbsolutePath().normalize()
    val dirs = listOf(directory) + candidateDirectories(
      directory = directory,
      isHeader = fileExtension in headerExtensionSet,
    )

    // Directories are tried in order, then extensions in list order, and the first existing file
    // wins, so "x.hpp" beats "x.h" in the same directory.
    return dirs.firstNotNullOfOrNull { dir ->
      targetExtensions.firstNotNullOfOrNull { extension ->
        val relative = if (dir.isEmpty()) "$stem.$extension" else "$dir/$stem.$extension"
        val candidate = rootAbs.resolve(relative).normalize()
        // This rejects candidates whose ".." segments lead outside root after normalization.
        if (candidate.startsWith(rootAbs) && Files.isRegularFile(candidate)) relative else null
      }
    }
  }

  private fun candidateDirectories(directory: String, isHeader: Boolean): List<String> {
    if (directory.isEmpty()) {
      // A bare file name has no directory to rewrite, so only these fixed top-level directories
      // are tried.
      return if (isHeader) listOf("src", "source", "lib") else listOf("include", "inc")
    }

    val segments = directory.split('/')
    val sourceMarkers = if (isHeader) {
      listOf("include", "inc", "headers", "public")
    } else {
      listOf("src", "source", "lib", "private")
    }
    val replacements = if (isHeader) {
      listOf("src", "source", "lib")
    } else {
      listOf("include", "inc", "headers")
    }

    val candidates = mutableListOf<String>()
    segments.forEachIndexed { index, segment ->
      if (segment !in sourceMarkers) return@forEachIndexed
      replacements.forEach { replacement ->
        candidates += segments.toMutableList().also { it[index] = replacement }.joinToString("/")
        if (index + 1 < segments.size) {
          // This variant also drops the segment after the marker: "include/foo/bar" with "src"
          // gives "src/bar" as well as "src/foo/bar".
          candidates +=
            (segments.take(index) + replacement + segments.drop(index + 2)).joinToString("/")
        }
      }
    }
    return candidates.distinct()
  }

  private fun extensionOf(path: String): String {
    val name = path.substringAfterLast('/')
    val dot = name.lastIndexOf('.')
    // When dot <= 0 the result is "" for names like "Makefile" or ".h", so such names never count
    // as C/C++ files.
    return if (dot <= 0) "" else name.substring(dot + 1).lowercase(Locale.ROOT)
  }

  private fun baseNameOf(path: String): String {
    val name = path.substringAfterLast('/')
    val dot = name.lastIndexOf('.')
    return if (dot <= 0) name else name.substring(0, dot)
  }

  private fun parentDirOf(path: String): String {
    val slash = path.lastIndexOf('/')
    return if (slash < 0) "" else path.substring(0, slash)
  }
}
