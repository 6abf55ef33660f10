/*
 * Stateless: each call forwards the document and a position, which may be null, to the given
 * source's findAtPosition.
 */
package app.navigation

import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

class ResolvePositionLambda {
    suspend operator fun invoke(
        service: DocumentSource,
        document: NavigationDocument,
        position: Position?,
    ): NavigationResult {
        return service.findAtPosition(document, position)
    }
}
