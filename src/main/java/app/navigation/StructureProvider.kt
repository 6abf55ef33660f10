/*
 * Defines how a provider turns a StructureInput into a StructureAnswer, by main or fallback
 * analysis; accepts admits every input unless overridden.
 */
package app.navigation

import com.altatix.navigation.structure.StructureAnswer
import java.nio.file.Path

interface StructureProvider {
    val title: String
    fun accepts(input: StructureInput): Boolean = true
    fun handlesFile(root: Path, file: Path): Boolean
    fun analyze(input: StructureInput): StructureAnswer
    fun analyzeFallback(input: StructureInput): StructureAnswer
}
