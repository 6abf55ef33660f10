/*
 * Packs a definition lookup for one document position into a suspend lambda that asks the module's
 * language client only when invoked.
 */
package app.navigation

import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

private class DefinitionLambda(
    private val module: ModuleIndex,
    private val documentId: DocumentId,
    private val position: Position,
) : suspend () -> NavigationResult {
    override suspend fun invoke(): NavigationResult {
        return module.languageClient().findDefinition(documentId, position)
    }
}
