/*
 * Performs one navigation call by passing the stored document and position to the DocumentSource
 * and returning its result unchanged.
 */
package app.navigation

import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

internal class NavigationCall(
    private val service: DocumentSource,
    private val document: NavigationDocument,
    private val position: Position,
) {
    suspend fun invokeNavigation(): NavigationResult = service.navigate(document, position)
}
