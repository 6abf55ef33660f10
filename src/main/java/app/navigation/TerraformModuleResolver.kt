/*
 * Resolves a Terraform module block's source literal to a directory. A local source, starting with
 * ./ or ../, resolves against the block's directory. Any other source is looked up by the block's
 * name in .terraform/modules/modules.json, read through the caller's reader. Either way, the
 * result counts only if it lies under root and is an existing directory.
 */
package app.navigation

import com.altatix.client.Json
import com.altatix.navigation.structure.terraform.TfBlock
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

object TerraformModuleResolver {
  fun resolveModuleSource(
    root: Path,
    dir: Path,
    block: TfBlock,
    readManifest: (Path) -> String?,
  ): Path? {
    val attr = block.attribute("source") ?: return null
    val source = attr.literal ?: return null
    val target = if (isLocalSource(source)) resolveSource(dir, source)
    else block.name?.text?.let { moduleDirFromManifest(dir, it, readManifest) }
    return target?.takeIf { it.startsWith(root) && Files.isDirectory(it) }
  }

  fun resolveSource(dir: Path, source: String): Path? =
    resolveNormalized(dir, source.substringBefore('?').replace("//", "/"))

  fun resolveNormalized(dir: Path, relative: String): Path? =
    try {
      dir.resolve(relative).normalize()
    } catch (e: InvalidPathException) {
      null
    }

  fun isLocalSource(source: String): Boolean =
    source.startsWith("./") || source.startsWith("../")

  private fun moduleDirFromManifest(dir: Path, key: String, readManifest: (Path) -> String?): Path? {
    val manifest = dir.resolve(".terraform/modules/modules.json")
    val text = readManifest(manifest) ?: return null
    val modules = runCatching { Json.mapper.readTree(text).path("Modules") }.getOrNull() ?: return null
    val entry = modules.firstOrNull { it.path("Key").asString("") == key } ?: return null
    val relative = entry.path("Dir").asString("").takeIf { it.isNotEmpty() } ?: return null
    return resolveNormalized(dir, relative)
  }
}
