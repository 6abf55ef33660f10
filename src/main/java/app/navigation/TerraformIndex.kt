package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.terraform.TfAttribute
import com.altatix.navigation.structure.terraform.TfBlock
import com.altatix.navigation.structure.terraform.TfTraversal
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves and reads the Terraform/Terragrunt files in one project root.
 *
 * Each file is read and parsed at most once per instance, and file listings come from the
 * [StructureInput.pathIndex].
 */
class TerraformIndex(val context: StructureInput) {

    val rootDir: Path
        get() = context.sourcePath

    /** Files already read once, so several lookups share the saved copy. */
    private val fileCache = HashMap<Path, TerragruntConfig?>()

    // Every "module" block in the project; computed once, on demand.
    private var moduleBlocks: List<Pair<TerragruntConfig, TfBlock>>? = null

    // Every HCL file in the project, parsed; loaded once, on demand.
    private var parsedFiles: List<TerragruntConfig>? = null

    /** Reads and parses one file, remembering the result; null when the file cannot be read. */
    fun parseFile(path: Path): TerragruntConfig? = fileCache.getOrPut(path) {
        // getOrPut treats a stored null as absent, so a file that could not be read is tried again
        // on every call rather than remembered as missing.
        context.pathIndex.readText(path)?.let { TerragruntConfig.load(path, it) }
    }

    /** Configuration files directly inside [folder], parsed. */
    fun findTerraformFiles(folder: Path): List<TerragruntConfig> =
        context.pathIndex.listFiles(folder)
            .filter { isTerraformFile(it.fileName.toString()) }
            .mapNotNull { parseFile(it) }

    /** Every block in every configuration file of one folder, paired with the file it came from. */
    fun findBlocks(folder: Path): List<Pair<TerragruntConfig, TfBlock>> =
        findTerraformFiles(folder).flatMap { config -> config.blocks.map { config to it } }

    /** The first block named [name] of [kind] in a folder, with the file it came from. */
    fun findBlock(folder: Path, kind: String, name: String, type: String? = null): Pair<TerragruntConfig, TfBlock>? =
        findBlocks(folder).firstOrNull { (_, block) ->
            block.kind == kind &&
                block.name?.text == name &&
                (type == null || block.type == type)
        }

    /** The directory a module's "source" points at, or null if it cannot be worked out. */
    fun resolveSource(folder: Path, block: TfBlock): Path? =
        TerraformModuleResolver.resolveModuleSource(rootDir, folder, block, context.pathIndex::readText)

    /** The "module" blocks anywhere in the project whose "source" resolves to [folder]. */
    fun findModuleCallsTo(folder: Path): List<Pair<TerragruntConfig, TfBlock>> =
        getModuleBlocks().filter { (config, block) ->
            resolveSource(config.path.parent, block) == folder
        }

    /** The "terraform { source = ... }" blocks that resolve to [folder] — the children that use it. */
    fun findTerraformBlocksFor(folder: Path): List<Pair<TerragruntConfig, TfBlock>> =
        getParsedFiles().mapNotNull { config ->
            config.blocks.firstOrNull { block ->
                block.kind == "terraform" && resolveSource(config.path.parent, block) == folder
            }?.let { config to it }
        }

    /** Every HCL file under the root, parsed — for scans over the whole project. Cached. */
    fun getParsedFiles(): List<TerragruntConfig> {
        // The first call fixes the list for this instance; files that appear later are not seen by
        // whole-project scans.
        parsedFiles?.let { return it }
        val files = context.pathIndex.filterFiles(::isHclFile).mapNotNull { parseFile(it) }
        parsedFiles = files
        return files
    }

    /** The folder a "terraform { source }" points at, using the same rules as the module links. */
    fun resolveTerraformPath(config: TerragruntConfig): Path? {
        // Only the first "terraform" block counts; any later one in the same file is ignored.
        val terraform = config.blocks.firstOrNull { it.kind == "terraform" } ?: return null
        return resolveSource(config.path.parent, terraform)
    }

    /**
     * The file a block's "path" attribute points at — resolved as a plain path, or for the
     * "find_in_parent_folders(...)" helper by walking up from the folder. Only a file that really
     * exists INSIDE the root is used.
     */
    fun resolveAttributePath(config: TerragruntConfig, block: TfBlock): Path? {
        val attribute = block.attribute("path") ?: return null

        // A literal path takes precedence; find_in_parent_folders is tried only when there is no
        // literal or it does not resolve.
        val asPlainPath = attribute.literal?.let {
            TerraformModuleResolver.resolveNormalized(config.path.parent, it)
        }
        val resolved = asPlainPath ?: attribute.findInParent?.let {
            findInParents(config.path.parent, it)
        } ?: return null
        // The path must stay under rootDir, so a "../" that climbs out of the project gives null
        // even when the file exists.
        return resolved.takeIf { it.startsWith(rootDir) && Files.isRegularFile(it) }
    }

    /** The folder a "config_path" points at, only if it is really a folder INSIDE the root. */
    fun resolveConfigPath(config: TerragruntConfig, block: TfBlock): Path? {
        // Only a literal config_path is followed; any other expression gives null.
        val path = block.attribute("config_path")?.literal ?: return null
        return TerraformModuleResolver.resolveNormalized(config.path.parent, path)
            ?.takeIf { it.startsWith(rootDir) && Files.isDirectory(it) }
    }

    /**
     * The file a folder's code is really written in, for connections that do not point at the
     * code of one box but at the code of the whole folder: the Terragrunt file when there is one,
     * else the main configuration file, else whichever file there is.
     */
    fun findMainFile(folder: Path): Path? {
        // This checks the real file system rather than the path index, and terragrunt.hcl wins
        // even though isTerraformFile does not match it.
        val terragrunt = folder.resolve("terragrunt.hcl")
        if (Files.isRegularFile(terragrunt)) return terragrunt
        val terraformFiles = findTerraformFiles(folder)
        // With no main.tf or main.tofu, the pick falls to whichever file the listing returns
        // first.
        return terraformFiles.firstOrNull {
            val name = it.path.fileName.toString()
            name == "main.tf" || name == "main.tofu"
        }?.path ?: terraformFiles.firstOrNull()?.path
    }

    /** Walks up from the folder's parent, inside the root, looking for a real file at [relativePath]. */
    private fun findInParents(folder: Path, relativePath: String): Path? {
        // The search starts one level above the config's own folder and stops once it leaves
        // rootDir; rootDir itself is still searched. The second startsWith check rejects a
        // relativePath that climbs back out of the root.
        return generateSequence(folder.parent) { it.parent }
            .takeWhile { it.startsWith(rootDir) }
            .mapNotNull { TerraformModuleResolver.resolveNormalized(it, relativePath) }
            .firstOrNull { it.startsWith(rootDir) && Files.isRegularFile(it) }
    }

    /** Every "module" block in the project's configuration files, paired with its file. Cached. */
    private fun getModuleBlocks(): List<Pair<TerragruntConfig, TfBlock>> {
        moduleBlocks?.let { return it }
        // Files whose text lacks "module" are never parsed here. The substring test can also match
        // other words, which the block-kind filter below then drops.
        val found = context.pathIndex.filterFiles(::isTerraformFile)
            // Only a configuration file mentioning "module" needs the full parse.
            .filter { context.pathIndex.readText(it)?.contains("module") == true }
            .mapNotNull { parseFile(it) }
            .flatMap { config ->
                config.blocks
                    .filter { it.kind == "module" }
                    .map { config to it }
            }
        moduleBlocks = found
        return found
    }

    /**
     * The folder that owns a variable file — the nearest enclosing folder inside the root that has
     * configuration files, else the file's own folder.
     */
    fun findModuleRoot(file: Path): Path =
        generateSequence(file.parent) { it.parent }
            .takeWhile { it.startsWith(rootDir) }
            .firstOrNull { folder ->
                context.pathIndex.listFiles(folder)
                    .any { isTerraformFile(it.fileName.toString()) }
            }
            ?: file.parent

    /** The variable files that belong to one folder, parsed. */
    fun findVarFilesIn(folder: Path): List<TerragruntConfig> =
        context.pathIndex.filterFiles { it.endsWith(".tfvars") }
            .filter { it.startsWith(folder) && findModuleRoot(it) == folder }
            .mapNotNull { parseFile(it) }

    /** Every AST reference that [matches], across one folder's configuration files. */
    fun findReferences(folder: Path, matches: (TfTraversal) -> Boolean): List<StructureHit> =
        findTerraformFiles(folder).flatMap { config ->
            config.traversals
                .filter(matches)
                .map { buildHit(config, it.span, "reference", container = it.container) }
        }

    /** A located hit in one configuration file. */
    fun buildHit(config: TerragruntConfig, span: Span, kind: String, name: String? = null, container: String? = null): StructureHit =
        config.source.toHit(config.path, span, kind, name, container)

    /** A folder shown relative to the root, so it reads as a location. */
    fun relativeLabel(folder: Path): String {
        // For root /p and folder /p/a/b this gives "a/b"; the root itself relativizes to an empty
        // string.
        val relative = rootDir.relativize(folder).toString()
        return relative.ifEmpty { "the folder's top" }
    }

    /** A short, one-line rendition of an attribute's value for a label — the shared [SnippetUtils.summarize]. */
    fun summarizeAttribute(attribute: TfAttribute): String = SnippetUtils.summarize(attribute.value)

    companion object FileKinds {
        // The file shapes this index reads, so callers can pre-filter cheaply.
        fun isTerraformFile(fileName: String): Boolean = fileName.endsWith(".tf") || fileName.endsWith(".tofu")
        // The provider lock file ends in .hcl but is not configuration, so it is left out.
        fun isHclFile(fileName: String): Boolean = fileName.endsWith(".hcl") && fileName != ".terraform.lock.hcl"
        fun isConfigFile(fileName: String): Boolean =
            isTerraformFile(fileName) || fileName.endsWith(".tfvars") || isHclFile(fileName)
    }
}
