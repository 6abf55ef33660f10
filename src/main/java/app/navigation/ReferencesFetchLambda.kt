package app.navigation

private class ReferencesFetchLambda(
    private val service: NavigationService,
    private val context: NavigationService.RequestContext,
) : suspend (DocumentId) -> List<FileIndex> {
    override suspend fun invoke(documentId: DocumentId): List<FileIndex> {
        // Passes the lookup as a deferred lambda to applyFilter instead of running it here.
        return service.applyFilter(ReferencesLambda(context, documentId))
    }

    private class ReferencesLambda(
        private val context: NavigationService.RequestContext,
        private val documentId: DocumentId,
    ) : suspend () -> List<FileIndex> {
        override suspend fun invoke(): List<FileIndex> {
            // The position comes from the shared context, not the caller.
            return context.targetLocator.findReferences(documentId, context.position)
        }
    }
}
