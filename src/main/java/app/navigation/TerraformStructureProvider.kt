/*
 * Terraform navigation for files whose name passes TerraformIndex.FileKinds.isConfigFile. Both
 * entry points build a TerraformIndex from the input and let TerragruntLocator find the symbol at
 * the caret. If nothing is found, they return a hint instead. Go to Definition on a declaration's
 * own name gives that symbol's fromDeclaration answer, while the fallback always asks for usages.
 */
package app.navigation

import com.altatix.navigation.structure.StructureAnswer
import java.nio.file.Path

class TerraformStructureProvider : StructureProvider {

  override val title = "Terraform"

  override fun handlesFile(root: Path, file: Path): Boolean =
    TerraformIndex.FileKinds.isConfigFile(file.fileName.toString())

  override fun analyze(input: StructureInput): StructureAnswer {
    // Each call builds its own index from the input.
    val index = TerraformIndex(input)
    val located = TerragruntLocator.locate(index)
      ?: return StructureAnswer.withMessage(
        "Nothing to follow here. Put the caret on a reference " +
          "(var.name, local.name, module.name.output, a resource's type.name), " +
          "a declaration's name, or a module's source or argument.",
      )
    return if (located.declaration) located.symbol.fromDeclaration(index) else located.symbol.definition(index)
  }

  override fun analyzeFallback(input: StructureInput): StructureAnswer {
    val index = TerraformIndex(input)
    val located = TerragruntLocator.locate(index)
      ?: return StructureAnswer.withMessage(
        "Nothing to follow here. Put the caret on a reference " +
          "(var.name, local.name, module.name.output, a resource's type.name), " +
          "a declaration's name, or a module's source or argument.",
      )
    return located.symbol.usages(index)
  }
}
