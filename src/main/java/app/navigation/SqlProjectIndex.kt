/*
 * Indexes the project's SQL files and resolves declarations and columns across all of them. The
 * per-file map is built lazily on first access, so scanning and parsing happen once, and files
 * that cannot be read or parsed are left out. Each lookup scores every candidate against the
 * requested key and returns all candidates tied at the highest positive score.
 */
package app.navigation

import com.altatix.navigation.structure.sql.SqlColumn
import com.altatix.navigation.structure.sql.SqlDecl
import com.altatix.navigation.structure.sql.SqlKey
import java.nio.file.Path

class SqlProjectIndex(
    private val root: Path,
    private val extraPath: Path,
    private val files: ProjectScanner,
) {
    /**
     * Passing this lets buildIndexes reach files and extraPath; LinkedHashMap keeps scan order, so
     * the values in indexes follow it.
     */
    private val index: Map<Path, SqlFileIndex> by lazy { buildIndexes(this) }

    fun findIndex(path: Path): SqlFileIndex? = index[path]
    val indexes: Collection<SqlFileIndex> get() = index.values

    fun findDecls(key: SqlKey, kinds: Set<SqlDecl.Kind>): List<SqlDecl> {
        return indexes
            .asSequence()
            .flatMap { file ->
                file.decls.asSequence().mapNotNull { decl ->
                    if (decl.kind !in kinds) return@mapNotNull null
                    val score = decl.key.matchScore(key)
                    if (score > 0) score to decl else null
                }
            }.let { pairs ->
                val best = pairs.maxOfOrNull { it.first } ?: return emptyList()
                pairs.filter { it.first == best }.map { it.second }.toList()
            }
    }

    fun findColumns(keys: List<SqlKey>, name: String): List<SqlColumn> {
        if (keys.isEmpty()) return emptyList()
        val pairs = indexes.asSequence()
            .flatMap { file ->
                file.columns.asSequence()
                    .filter { it.name == name }
                    .mapNotNull { col ->
                        val score = keys.maxOf { key -> key.matchScore(col.owner) }
                        if (score > 0) score to col else null
                    }
            }.toList()
        val best = pairs.maxOfOrNull { it.first } ?: return emptyList()
        return pairs.filter { it.first == best }.map { it.second }
    }

    companion object {
        private fun isSqlFile(name: String): Boolean = name.endsWith(".sql", true)

        private fun buildIndexes(project: SqlProjectIndex): Map<Path, SqlFileIndex> {
            // The edited file is indexed even where the walk skips it (for example under build/).
            val paths = project.files.filterFiles(::isSqlFile).plus(listOf(project.extraPath)).distinct()
            val out = LinkedHashMap<Path, SqlFileIndex>(paths.size)
            for (path in paths) {
                val text = project.files.readText(path) ?: continue
                val index = SqlFileIndex.create(path, text) ?: continue
                out[path] = index
            }
            return out
        }
    }
}
