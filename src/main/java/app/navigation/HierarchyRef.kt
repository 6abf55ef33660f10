package app.navigation

import com.altatix.client.response.HierarchyResponse

private class HierarchyRef(
    private val service: NavigationService,
) : Function4<String, String?, String?, String?, HierarchyResponse> {
    override fun invoke(
        ip: String,
        tag: String?,
        application: String?,
        fileId: String?,
    ): HierarchyResponse {
        // Forwards all four arguments unchanged to fetchHierarchy; only ip is non-nullable.
        return service.fetchHierarchy(ip, tag, application, fileId)
    }
}
