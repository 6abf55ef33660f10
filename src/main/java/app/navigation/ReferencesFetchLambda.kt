/*
 * Adapts reference lookup to a per-document suspend function: each call binds the document into a
 * lambda, hands it to the service's whenReady and returns that result.
 */
package app.navigation

import com.altatix.languageserver.NavigationTarget

internal class ReferencesFetchLambda(
    private val service: NavigationService,
    private val context: RequestContext,
) : suspend (DocumentId) -> List<NavigationTarget> {
    override suspend fun invoke(documentId: DocumentId): List<NavigationTarget> {
        // Passes the lookup as a deferred lambda to whenReady instead of running it here.
        return service.whenReady(ReferencesLambda(context, documentId))
    }

    private class ReferencesLambda(
        private val context: RequestContext,
        private val documentId: DocumentId,
    ) : suspend () -> List<NavigationTarget> {
        /**
         * Locator and position come from the shared context, so one context serves every document
         * passed in.
         */
        override suspend fun invoke(): List<NavigationTarget> {
            return context.targetLocator.findReferences(documentId, context.position)
        }
    }
}
