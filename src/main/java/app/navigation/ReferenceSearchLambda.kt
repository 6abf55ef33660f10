package app.navigation

class ReferenceSearchLambda(
    private val service: NavigationService,
    private val request: RequestContext,
) {
    suspend operator fun invoke(document: NavigationDocument): List<HierarchyContext> {
        // Locating runs only if and when whenReady invokes this lambda.
        return service.whenReady {
            request.targetLocator.typeHierarchyAt(document, request.position)
        }
    }
}
