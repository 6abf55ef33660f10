/*
 * Packs a definition lookup for one document position into a suspend lambda, as the plain
 * definition variant does, but passes isInspectionRequest = false to the language client.
 */
package app.navigation

import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

private class DefinitionNoDeclarationLambda(
    private val module: ModuleIndex,
    private val documentId: DocumentId,
    private val position: Position,
) : suspend () -> NavigationResult {
    override suspend fun invoke(): NavigationResult {
        return module.languageClient()
            .findDefinition(documentId, position, isInspectionRequest = false)
    }
}
