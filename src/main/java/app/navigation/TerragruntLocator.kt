/*
 * Maps a cursor offset in a parsed Terraform, Terragrunt or .tfvars file to a TfLocated target, or
 * null when nothing under the cursor resolves. locate picks the route by file name. .tfvars keys
 * become module variables. Files the index classes as HCL go to locateInTerragrunt. Other files
 * try the innermost traversal with locateReference, then block labels with locateBlockLabel, then
 * attributes of an enclosing module block. Each stage returns its first match or lets the next
 * stage run. The TerraformIndex does all parsing and path resolution, and the object keeps no
 * state beyond META_ARGUMENTS.
 */
package app.navigation

import com.altatix.navigation.structure.terraform.TfBlock
import com.altatix.navigation.structure.terraform.TfIteration
import com.altatix.navigation.structure.terraform.TfLocal
import com.altatix.navigation.structure.terraform.TfLocated
import com.altatix.navigation.structure.terraform.TfModuleCall
import com.altatix.navigation.structure.terraform.TfModuleInput
import com.altatix.navigation.structure.terraform.TfModuleSource
import com.altatix.navigation.structure.terraform.TfNothing
import com.altatix.navigation.structure.terraform.TfOutput
import com.altatix.navigation.structure.terraform.TfResource
import com.altatix.navigation.structure.terraform.TfTerragruntRef
import com.altatix.navigation.structure.terraform.TfTraversal
import com.altatix.navigation.structure.terraform.TfVariable
import java.nio.file.Path

/**
 * Works out what a cursor position in a Terraform or Terragrunt file points at.
 */
internal object TerragruntLocator {

    fun locate(index: TerraformIndex): TfLocated? {
        val file = index.context.targetPath
        val pos = index.context.offset
        // A file that cannot be parsed ends the lookup at once; no other stage is tried.
        val config = index.parseFile(file) ?: return null
        // Later branches assert with !! that the target path has a parent directory, so a bare
        // file name without one throws there.
        val dirPath = file.parent
        val fileName = file.fileName.toString()

        if (fileName.endsWith(".tfvars")) {
            // A .tfvars key sets the module variable of the same name.
            val attribute = config.attributes.find { it.nameSpan.contains(pos) } ?: return null
            // The variable is scoped to the module root found from the file rather than to
            // dirPath.
            return TfLocated(TfVariable(index.findModuleRoot(file), attribute.name))
        }
        if (TerraformIndex.FileKinds.isHclFile(fileName)) {
            // This test runs after the .tfvars one, so a .tfvars file never reaches the Terragrunt
            // route.
            return locateInTerragrunt(index, config, dirPath!!, pos)
        }

        // The innermost reference under the cursor is tried first.
        val traversal = config.traversals
            .filter { it.span.contains(pos) }
            .minByOrNull { it.span.end - it.span.start }
        // With spans 10–30 and 15–22 both covering offset 18, the second (length 7) is chosen; on
        // equal lengths minByOrNull keeps the first in list order.
        if (traversal != null) {
            val located = locateReference(index, config, dirPath!!, traversal, pos)
            // A reference that resolves to nothing does not end the lookup; labels and module
            // attributes are still checked.
            if (located != null) return located
        }
        config.blocks.forEach { block ->
            val labelIndex = block.labels.indexOfFirst { it.span.contains(pos) }
            // The first block whose label covers the cursor decides the result, even when
            // locateBlockLabel returns null for it.
            if (labelIndex >= 0) return locateBlockLabel(dirPath!!, block, labelIndex)
        }
        val moduleBlock = config.findBlockAt(pos)?.takeIf { it.kind == "module" }
        if (moduleBlock != null) {
            // Any attribute matches on its name, but only `source` also matches on its value, so a
            // cursor inside another input's value finds nothing.
            val attr = moduleBlock.attributes.find { a ->
                a.nameSpan.contains(pos) ||
                    (a.name == "source" && a.valueSpan.contains(pos))
            } ?: return null
            // For `cidr = ...` in a module block, the result is TfModuleInput(TfVariable(<resolved
            // module dir>, "cidr")); if the source cannot be resolved, the module source is
            // returned instead. `source` is matched before the meta-argument set, which also
            // contains it.
            return when (attr.name) {
                "source" -> TfLocated(TfModuleSource(dirPath!!, moduleBlock))
                in META_ARGUMENTS -> null
                else -> index.resolveSource(dirPath!!, moduleBlock)
                    ?.let { TfLocated(TfModuleInput(TfVariable(it, attr.name))) }
                    ?: TfLocated(TfModuleSource(dirPath, moduleBlock))
            }
        }
        return null
    }

    private fun locateInTerragrunt(
        index: TerraformIndex,
        config: TerragruntConfig,
        dirPath: Path,
        pos: Int,
    ): TfLocated? {
        // The innermost reference under the cursor is tried first.
        val traversal = config.traversals
            .filter { it.span.contains(pos) }
            .minByOrNull { it.span.end - it.span.start }
        if (traversal != null) {
            // A null here falls through to the label and attribute checks below.
            val located = locateInTraversal(index, config, dirPath, traversal, pos)
            if (located != null) return located
        }

        config.blocks.forEach { block ->
            val labelIndex = block.labels.indexOfFirst { it.span.contains(pos) }
            if (labelIndex >= 0) {
                // A labelled block without a name ends the whole lookup with null.
                val name = block.name?.text ?: return null
                // Only dependency, local and include labels resolve; a label of any other block
                // kind returns null without trying the later checks.
                return when (block.kind) {
                    "dependency" -> TfLocated(
                        TfTerragruntRef(TfTerragruntRef.Kind.DEPENDENCY_BLOCK, config.path, name),
                        true,
                    )
                    "local" -> TfLocated(TfLocal(dirPath, name, config.path), true)
                    "include" -> TfLocated(
                        TfTerragruntRef(TfTerragruntRef.Kind.INCLUDE_BLOCK, config.path, name),
                        true,
                    )
                    else -> null
                }
            }
        }

        // In each case below, the cursor may be on the attribute's name or on its value.
        val block = config.findBlockAt(pos)
        if (block != null) {
            when (block.kind) {
                "terraform" -> {
                    val attr = block.attribute("source")
                    if (attr != null && (attr.nameSpan.contains(pos) || attr.valueSpan.contains(pos))) {
                        return TfLocated(TfModuleSource(dirPath, block))
                    }
                }
                "dependency" -> {
                    val attr = block.attribute("config_path")
                    if (attr != null && (attr.nameSpan.contains(pos) || attr.valueSpan.contains(pos))) {
                        val target = index.resolveConfigPath(config, block)
                        // Both the target directory and its main file may be null; the reference
                        // is still returned with the attribute's text.
                        val mainFile = target?.let { index.findMainFile(it) }
                        return TfLocated(
                            TfTerragruntRef(
                                TfTerragruntRef.Kind.FILE, config.path,
                                attr.literal ?: attr.value, mainFile,
                            )
                        )
                    }
                }
                "include" -> {
                    val attr = block.attribute("path")
                    if (attr != null && (attr.nameSpan.contains(pos) || attr.valueSpan.contains(pos))) {
                        val target = index.resolveAttributePath(config, block)
                        return TfLocated(
                            TfTerragruntRef(
                                TfTerragruntRef.Kind.FILE, config.path,
                                attr.literal ?: attr.findInParent ?: attr.value, target,
                            )
                        )
                    }
                }
            }
        }

        // An `inputs` key names a variable of the module behind the terraform block's source.
        val input = config.inputs.find { it.nameSpan.contains(pos) } ?: return null
        // If no terraform block exists either, the result is null.
        val moduleRoot = index.resolveTerraformPath(config)
            ?: run {
                // Without a resolved module, the terraform block's source is shown instead.
                return config.blocks.firstOrNull { it.kind == "terraform" }
                    ?.let { TfLocated(TfModuleSource(dirPath, it)) }
            }
        return TfLocated(TfModuleInput(TfVariable(moduleRoot, input.name)))
    }

    private fun locateInTraversal(
        index: TerraformIndex,
        config: TerragruntConfig,
        dirPath: Path,
        traversal: TfTraversal,
        pos: Int,
    ): TfLocated? {
        // This is -1 when the cursor is on the root word, which is not one of the parts.
        val targetIndex = traversal.parts.indexOfFirst { it.span.contains(pos) }
        // Without a first part such as the dependency or local name there is nothing to go to.
        val name = traversal.part(0) ?: return null

        return when (traversal.root.text) {
            "dependency" -> {
                // `dependency.<name>.outputs.<output>` opens the output in the dependency's module.
                if (targetIndex >= 2 && traversal.part(1) == "outputs") {
                    val output = traversal.part(2)
                    val configPath = config.blocks.firstOrNull {
                        it.kind == "dependency" && it.name?.text == name
                    }?.let { index.resolveConfigPath(config, it) }
                    // The module is found through the dependency's own terragrunt.hcl; if it
                    // cannot be parsed or names no module, the dependency directory itself is
                    // used.
                    val target = configPath?.let { path ->
                        index.parseFile(path.resolve("terragrunt.hcl"))
                            ?.let { index.resolveTerraformPath(it) }
                            ?: path
                    }
                    if (output != null && target != null) return TfLocated(TfOutput(target, output))
                }
                // This is the fallback whenever the output cannot be resolved or the cursor is on
                // the dependency name.
                TfLocated(TfTerragruntRef(TfTerragruntRef.Kind.DEPENDENCY_BLOCK, config.path, name))
            }
            "local" -> TfLocated(TfLocal(dirPath, name, config.path))
            "include" -> {
                // `include.<name>.locals.<local>` opens the local in the included file.
                if (targetIndex >= 2 && traversal.part(1) == "locals") {
                    val local = traversal.part(2)
                    val target = config.blocks.firstOrNull {
                        it.kind == "include" && it.name?.text == name
                    }?.let { index.resolveAttributePath(config, it) }
                    if (local != null && target != null) {
                        // The local is searched in the included file's directory and in that file.
                        return TfLocated(TfLocal(target.parent, local, target))
                    }
                }
                TfLocated(TfTerragruntRef(TfTerragruntRef.Kind.INCLUDE_BLOCK, config.path, name))
            }
            else -> null
        }
    }

    private fun locateReference(
        index: TerraformIndex,
        config: TerragruntConfig,
        dirPath: Path,
        traversal: TfTraversal,
        pos: Int,
    ): TfLocated? {
        val targetIndex = traversal.parts.indexOfFirst { it.span.contains(pos) }
        val name = traversal.part(0)
        val target: SymbolLookup? = when (traversal.root.text) {
            // terraform.* has nothing in the code to go to.
            "terraform" -> TfNothing(
                "terraform.workspace is the workspace Terraform runs in, chosen with terraform workspace select.",
            )
            "module" -> name?.let {
                // The output is passed only when the cursor is on it or beyond, so a cursor on the
                // module name gives the module call.
                locateModuleOutput(index, dirPath, it, if (targetIndex >= 1) traversal.part(1) else null)
            }
            "var" -> name?.let { TfVariable(dirPath, it) }
            "data" -> traversal.part(1)?.let { TfResource(dirPath, "data", name!!, it) }
            // each reads the for_each of the nearest block.
            "each" -> config.findBlockAt(pos)?.let { TfIteration(config, it, "for_each") }
            // path.module and its siblings are set by Terraform, and what they
            // point at lives outside the code.
            "path" -> TfNothing(
                "path.$name is set by Terraform: path.module is this module's folder, " +
                    "path.root the root module's, path.cwd where Terraform runs.",
            )
            "self" -> config.findBlockAt(pos)?.let { block ->
                block.name?.let { TfResource(dirPath, block.kind, block.type, it.text) }
            }
            // count reads the count of the nearest block.
            "count" -> config.findBlockAt(pos)?.let { TfIteration(config, it, "count") }
            "local" -> name?.let { TfLocal(dirPath, it) }
            // A provider resource is referenced as provider_type.name; a word
            // with no underscore is an iterator of the expression around it.
            else -> if (name != null) {
                // For example, `aws_instance.web` becomes TfResource(dir, "resource",
                // "aws_instance", "web"), while `item.id` gives the iterator note.
                if (traversal.root.text.contains('_')) {
                    TfResource(dirPath, "resource", traversal.root.text, name)
                } else {
                    TfNothing(
                        "${traversal.root.text} is set by the expression around it: " +
                            "a for expression's or a dynamic block's iterator.",
                    )
                }
            } else null
        }
        // A null target from any branch makes the result null, so locate goes on to the label
        // checks.
        return target?.let { TfLocated(it) }
    }

    /**
     * Resolves `module.<name>.<output>`: the output in the called module, the
     * module's source when the module cannot be resolved, and the module call
     * itself when no output is given or no such module block exists.
     */
    private fun locateModuleOutput(
        index: TerraformIndex,
        dirPath: Path,
        moduleName: String,
        output: String?,
    ): SymbolLookup {
        if (output == null) return TfModuleCall(dirPath, moduleName)
        // findBlock returns a pair, and only its second element, the block, is used.
        val block = index.findBlock(dirPath, "module", moduleName)?.second
            ?: return TfModuleCall(dirPath, moduleName)
        // An unresolvable source turns the lookup into a jump to the source attribute rather than
        // failing.
        val moduleDir = index.resolveSource(dirPath, block)
            ?: return TfModuleSource(dirPath, block)
        return TfOutput(moduleDir, output)
    }

    /**
     * Locates what a block label names: the declared name itself, or, for the
     * type label of a resource or data block, a note on the provider type.
     */
    private fun locateBlockLabel(dirPath: Path, block: TfBlock, labelIndex: Int): TfLocated? {
        // Without a name label nothing can be located, whatever the block kind.
        val name = block.name?.text ?: return null
        return when (block.kind) {
            "variable" -> TfLocated(TfVariable(dirPath, name), true)
            "module" -> TfLocated(TfModuleCall(dirPath, name), true)
            "output" -> TfLocated(TfOutput(dirPath, name), true)
            "resource", "data" -> if (labelIndex == 0) {
                // Label 0 of a resource or data block is its type; for `aws_s3_bucket` the note
                // names the `aws` provider, the text before the first underscore.
                val kind = if (block.kind == "data") "data source" else "resource"
                TfLocated(
                    TfNothing(
                        "${block.type} is a $kind type of the " +
                            "${block.type.substringBefore('_')} provider; " +
                            "its arguments are in that provider's documentation.",
                    ),
                )
            } else {
                // Label 1 is the declared name, so the result is the resource or data source
                // itself.
                TfLocated(TfResource(dirPath, block.kind, block.type, name), true)
            }
            "local" -> TfLocated(TfLocal(dirPath, name), true)
            else -> null
        }
    }

    /** Meta-arguments of a module block: they are not inputs of the called module. */
    private val META_ARGUMENTS = setOf(
        "source", "version", "count", "for_each", "providers", "depends_on",
    )
}
