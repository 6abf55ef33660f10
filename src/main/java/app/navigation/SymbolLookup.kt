/*
 * A symbol answers definition and usages from a TerraformIndex; from its declaration, usages by
 * default.
 */
package app.navigation

import com.altatix.navigation.structure.StructureAnswer

interface SymbolLookup {
  fun definition(context: TerraformIndex): StructureAnswer

  fun fromDeclaration(context: TerraformIndex): StructureAnswer = usages(context)

  fun usages(context: TerraformIndex): StructureAnswer
}
