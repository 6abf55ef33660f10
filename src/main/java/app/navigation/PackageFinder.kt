/*
 * Collects files under a root whose root-relative paths match any include glob and no exclude
 * glob, sorted and capped at limit. findFiles starts one walk per distinct wildcard-free prefix of
 * the includes, FileWalker keeps each walk out of nested packages, and collectIfMatched tests
 * every visited file. matchesGlob compares slash-separated segments, where "**" spans zero or more
 * segments and '*' any characters within one segment.
 */
package app.navigation

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.TreeSet

object PackageFinder {
    private val buildFileNames = listOf("BUILD.bazel", "BUILD")

    fun findFiles(root: Path, includes: List<String>, excludes: List<String>, limit: Int): List<Path> {
        // TreeSet removes files reached from overlapping starting directories and keeps them
        // sorted for take.
        val results = TreeSet<Path>()
        // Start walking from the fixed (wildcard-free) directory prefix of each include pattern.
        includes.map { root.resolve(wildcardPrefix(it)).normalize() }.distinct().forEach { start ->
            if (start.startsWith(root) && Files.isDirectory(start)) {
                walkFiles(root, start) { collectIfMatched(root, includes, excludes, results, it) }
            }
        }
        // The limit is applied only after every walk finishes; a negative limit makes take throw.
        return results.take(limit)
    }

    private fun collectIfMatched(root: Path, includes: List<String>, excludes: List<String>, results: TreeSet<Path>, file: Path) {
        // Joining the path's name elements gives '/' separators on every platform, matching the
        // pattern syntax.
        val rel = root.relativize(file).joinToString("/")
        if (includes.any { matchesGlob(it, rel) } && excludes.none { matchesGlob(it, rel) }) results.add(file)
    }

    private fun walkFiles(root: Path, start: Path, action: (Path) -> Unit) {
        try {
            // An IOException ends this walk only; files already collected are kept.
            Files.walkFileTree(start, FileWalker(root, action))
        } catch (_: IOException) {
        }
    }

    fun hasBuildFile(dir: Path): Boolean = buildFileNames.any { Files.isRegularFile(dir.resolve(it)) }

    fun containsWildcard(pattern: String): Boolean = '*' in pattern

    fun wildcardPrefix(pattern: String): String {
        return pattern.split('/')
            .dropLast(1)
            .takeWhile { !it.contains('*') }
            .joinToString("/")
    }

    fun matchesGlob(pattern: String, path: String): Boolean {
        val segs = pattern.split('/')
        val pathSegs = path.split('/')
        return matchRecursive(segs, pathSegs, Array(segs.size + 1) { BooleanArray(pathSegs.size + 1) }, 0, 0)
    }

    // Segment-wise glob match where "**" spans any number of segments; `failed` memoizes failing positions.
    private fun matchRecursive(
        segs: List<String>,
        pathSegs: List<String>,
        failed: Array<BooleanArray>,
        pi: Int,
        si: Int,
    ): Boolean {
        // When the pattern is exhausted, it is a match only if the path is used up too.
        if (pi == segs.size) return si == pathSegs.size
        if (failed[pi][si]) return false
        val ok = if (segs[pi] == "**") {
            matchRecursive(segs, pathSegs, failed, pi + 1, si) ||
                (si < pathSegs.size && matchRecursive(segs, pathSegs, failed, pi, si + 1))
        } else {
            si < pathSegs.size && matchSegment(segs[pi], pathSegs[si]) &&
                matchRecursive(segs, pathSegs, failed, pi + 1, si + 1)
        }
        // Only failures are memoized; a success returns straight up the call chain.
        if (!ok) failed[pi][si] = true
        return ok
    }

    // Matches a single segment where '*' stands for any run of characters (row-by-row DP).
    private fun matchSegment(pattern: String, segment: String): Boolean {
        if ('*' !in pattern) return pattern == segment
        // prev[j] means the pattern so far matches the first j characters; an empty prefix matches
        // only the empty string.
        var prev = BooleanArray(segment.length + 1).also { it[0] = true }
        for (ch in pattern) {
            val next = BooleanArray(segment.length + 1)
            if (ch == '*') {
                var v = false
                for (j in 0..segment.length) {
                    // This is a running OR: '*' matches at j if the preceding pattern matched at
                    // any k <= j.
                    v = v || prev[j]
                    next[j] = v
                }
            } else {
                // A literal must equal the next character, and next[0] stays false. For "*.kt" and
                // "A.kt", the final row is true at 4.
                for (j in 1..segment.length) next[j] = prev[j - 1] && segment[j - 1] == ch
            }
            prev = next
        }
        return prev[segment.length]
    }

}
