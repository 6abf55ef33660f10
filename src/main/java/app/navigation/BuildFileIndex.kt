/*
 * Parses BUILD files under a workspace root on demand, caches the results, and resolves label text
 * into canonical labels, rule declarations and files. loadPackage is the one path to a parsed
 * index: it normalizes the path, serves cached entries, rejects paths outside the root and caches
 * only successful parses. allPackages scans once, lazily, through the scanner's Bazel-file filter
 * plus extraBuildPath. Each label method takes the current package from the referencing file's
 * directory and hands label parsing to BazelStructureProvider.parseLabel.
 */
package app.navigation

import com.altatix.navigation.structure.bazel.BzlRuleDecl
import java.nio.file.Files
import java.nio.file.Path

internal class BuildFileIndex(
    private val workspaceRoot: Path,
    private val extraBuildPath: Path,
    val fileReader: ProjectScanner,
) {
    /**
     * Keyed by normalized path and holding only successful parses, so an unreadable or unparseable
     * file is read again on the next request.
     */
    private val cache = HashMap<Path, BzlFileIndex>()
    private val discoveredFiles: List<BzlFileIndex> by lazy {
        val candidates = (
            fileReader.filterFiles(BazelStructureProvider.Companion::isBazelFile) +
                listOf(extraBuildPath)
            ).distinct()
        candidates.mapNotNull { loadPackage(it) }
    }

    val allPackages: Collection<BzlFileIndex> get() = discoveredFiles

    fun loadPackage(buildFilePath: Path): BzlFileIndex? {
        val normalized = buildFilePath.normalize()
        cache[normalized]?.let { return it }
        // This check runs on the normalized path, so a path that uses ".." to leave the root
        // returns null.
        if (!normalized.startsWith(workspaceRoot)) return null
        val content = fileReader.readText(normalized) ?: return null
        val index = BzlFileIndex.parse(normalized, content)
        if (index != null) cache[normalized] = index
        return index
    }

    fun packagePath(file: Path): String {
        // For root /ws and file /ws/foo/bar/BUILD this yields "foo/bar"; a file directly in the
        // root gives an empty package.
        val rel = workspaceRoot.relativize(file.parent).toString().replace('\\', '/')
        return if (rel == ".") "" else rel.trim('/')
    }

    fun toLabel(buildFile: Path, targetName: String): String = "//${packagePath(buildFile)}:$targetName"

    fun normalizeLabel(fromBuildFile: Path, labelText: String): String? {
        val (pkg, name) = BazelStructureProvider.parseLabel(labelText, packagePath(fromBuildFile)) ?: return null
        return "//$pkg:$name"
    }

    fun findRule(fromBuildFile: Path, labelText: String): BzlRuleDecl? {
        val (pkg, target) = BazelStructureProvider.parseLabel(labelText, packagePath(fromBuildFile)) ?: return null
        val packageDir = if (pkg.isEmpty()) workspaceRoot else workspaceRoot.resolve(pkg).normalize()
        // BUILD.bazel is searched first; if it lacks the target, BUILD in the same directory is
        // still searched.
        for (name in listOf("BUILD.bazel", "BUILD")) {
            val file = packageDir.resolve(name)
            val index = loadPackage(file) ?: continue
            val rule = index.ruleDecls.find { it.name == target }
            if (rule != null) return rule
        }
        return null
    }

    fun resolveLabelFile(fromBuildFile: Path, labelText: String): Path? {
        val (pkg, target) = BazelStructureProvider.parseLabel(labelText, packagePath(fromBuildFile)) ?: return null
        // The target is taken as a path relative to the package directory, so "//pkg:data/x.txt"
        // points at pkg/data/x.txt.
        val file = if (pkg.isEmpty()) workspaceRoot.resolve(target) else workspaceRoot.resolve(pkg).resolve(target)
        val normalized = file.normalize()
        // Returns null for escapes outside the root, for missing files and for directories.
        if (!normalized.startsWith(workspaceRoot) || !Files.isRegularFile(normalized)) return null
        return normalized
    }

    fun resolveLabelPath(fromBuildFile: Path, labelText: String): Path? {
        val (pkg, target) = BazelStructureProvider.parseLabel(labelText, packagePath(fromBuildFile)) ?: return null
        val file = if (pkg.isEmpty()) workspaceRoot.resolve(target) else workspaceRoot.resolve(pkg).resolve(target)
        val normalized = file.normalize()
        if (!normalized.startsWith(workspaceRoot) || !Files.isRegularFile(normalized)) return null
        return normalized
    }
}
