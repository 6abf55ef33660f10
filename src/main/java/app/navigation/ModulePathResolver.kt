/*
 * Maps an import string to workspace directories drawn from the ancestors of the given file paths.
 * resolveImport builds that directory set first, then tries these in order: relative paths against
 * the importer's directory, a crate: prefix against the nearest src root, caller mappings, ranked
 * suffix matching, and finally src/ and dash variants of the first segment. Each stage returns as
 * soon as it finds something, and an empty list means the import was not resolved.
 */
package app.navigation

import kotlin.comparisons.compareBy

/**
 * Resolves module-style import paths to workspace-relative directories.
 */
internal object ModulePathResolver {
  fun resolveImport(
    files: List<String>,
    importPath: String,
    importer: String,
    mappings: List<Pair<String, String>>,
  ): List<String> {
    if (files.isEmpty() || importPath.isEmpty()) return emptyList()
    // Only directories that contain some listed file count, so a list of bare file names without
    // slashes yields an empty set and nothing resolves.
    val knownDirs = buildAncestorSet(files)
    if (knownDirs.isEmpty()) return emptyList()
    // Imports made from library files are not resolved here.
    val importerIsLibrary = importer.startsWith("lib:")

    // Relative path, resolved against the importer's directory
    if (
      importPath == "." || importPath == ".." ||
        importPath.startsWith("./") || importPath.startsWith("../")
    ) {
      if (importerIsLibrary) return emptyList()
      // The empty default makes an importer at the workspace root resolve against the root itself.
      val importerDir = importer.substringBeforeLast('/', "")
      // Example: importer "a/b/x.rs" with "../c" gives "a/c". Going above the root yields null,
      // and an empty result is rejected.
      return normalizePath(importerDir, importPath)
        ?.takeIf { it.isNotEmpty() && it in knownDirs }
        ?.let { listOf(it) }
        ?: emptyList()
    }

    if (importPath.startsWith("crate:")) {
      if (importerIsLibrary) return emptyList()
      val cratePath = importPath.removePrefix("crate:").trim('/')
      // Example: importer "app/src/net/x.rs" finds "app/src". An importer outside any src
      // directory falls back to a top-level "src" only when one exists.
      val srcDir = findSrcRoot(importer, knownDirs) ?: return emptyList()
      val result = if (cratePath.isEmpty()) srcDir else "$srcDir/$cratePath"
      return if (result in knownDirs) listOf(result) else emptyList()
    }

    // Absolute
    val path = importPath.trim('/')
    if (path.isEmpty()) return emptyList()

    // Apply caller-provided namespace mappings
    for ((ns, dir) in mappings) {
      val cleanNs = ns.trim('/')
      val cleanDir = dir.trim('/')
      if (cleanNs.isEmpty()) continue
      // An import equal to a namespace maps to its directory, but only if that directory is
      // non-empty. A prefix match with an empty directory maps the remainder onto the root.
      if (path == cleanNs && cleanDir.isNotEmpty() && cleanDir in knownDirs) return listOf(cleanDir)
      if (path.startsWith("$cleanNs/")) {
        val suffix = path.removePrefix("$cleanNs/")
        val result = if (cleanDir.isEmpty()) suffix else "$cleanDir/$suffix"
        if (result in knownDirs) return listOf(result)
      }
    }

    findCandidates(knownDirs, path, importer).takeIf { it.isNotEmpty() }?.let { return it }

    // Fallbacks: the first segment with a `src/` directory, and with '_' replaced by '-'.
    val crateAlias = path.substringBefore('/')
    val dashAlias = crateAlias.replace('_', '-')
    val fallbacks = mutableListOf<String>()
    // Example: "my_crate/util" tries "my_crate/src/util", then "my-crate/src/util", then
    // "my-crate/util". A single segment "my_crate" tries only "my-crate".
    if ('/' in path) {
      val subPath = path.substringAfter('/')
      fallbacks += "$crateAlias/src/$subPath"
      if (dashAlias != crateAlias) {
        fallbacks += "$dashAlias/src/$subPath"
        fallbacks += "$dashAlias/$subPath"
      }
    } else if (dashAlias != crateAlias) {
      fallbacks += dashAlias
    }

    for (alt in fallbacks) {
      findCandidates(knownDirs, alt, importer).takeIf { it.isNotEmpty() }?.let { return it }
    }

    return emptyList()
  }

  private fun findCandidates(
    knownDirs: Set<String>,
    path: String,
    importer: String,
  ): List<String> {
    // The leading slash keeps a directory such as "xutil" from matching the path "util".
    val suffix = "/$path"
    val importerDirParts = importer.split('/').dropLast(1)
    return knownDirs
      .asSequence()
      .filter { it == path || it.endsWith(suffix) }
      .sortedWith(
        compareBy(
          // exact matches before suffix matches
          { it != path },
          // more leading path segments shared with the importer first
          { -countMatchingSegments(it, importerDirParts) },
          // then alphabetically
          { it },
        )
      )
      .take(10)
      .toList()
  }

  /**
   * Counts the equal leading segments and stops at the first difference. Example: "a/b/c" against
   * [a, b, x] gives 2.
   */
  private fun countMatchingSegments(path: String, segments: List<String>): Int {
    var count = 0
    for ((actual, expected) in path.split('/').zip(segments)) {
      if (actual != expected) break
      count++
    }
    return count
  }

  private fun buildAncestorSet(files: List<String>): Set<String> {
    val set = HashSet<String>()
    for (file in files) {
      var i = file.lastIndexOf('/')
      // Stopping at index 0 skips a leading slash. Once a directory is already in the set, its
      // ancestors are too, so the walk ends early.
      while (i > 0) {
        val dir = file.substring(0, i)
        if (!set.add(dir)) break
        i = dir.lastIndexOf('/')
      }
    }
    return set
  }

  private fun normalizePath(base: String, rel: String): String? {
    val parts = base.split('/').filter { it.isNotEmpty() }.toMutableList()
    // Empty and "." segments are ignored, so "./a//b" behaves like "a/b".
    for (seg in rel.split('/')) {
      when (seg) {
        "." -> {}
        ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex) else return null
        "" -> {}
        else -> parts.add(seg)
      }
    }
    return parts.joinToString("/")
  }

  private fun findSrcRoot(path: String, knownDirs: Set<String>): String? {
    var dir = path.substringBeforeLast('/', "")
    while (dir.isNotEmpty()) {
      if (dir == "src" || dir.endsWith("/src")) return dir
      val parent = dir.substringBeforeLast('/', "")
      if (parent == dir) break
      dir = parent
    }
    // Reached only when no ancestor of the importer is named src.
    return if ("src" in knownDirs) "src" else null
  }
}
