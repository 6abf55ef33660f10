package app.navigation

internal class ReferencesLookup(
    private val session: RequestContext,
    private val document: NavigationDocument,
) {
    /**
     * Gets the call hierarchy at the session's position from its target locator.
     */
    suspend fun findCallHierarchy(): List<HierarchyContext> = session.targetLocator.callHierarchyAt(document, session.position)
}
