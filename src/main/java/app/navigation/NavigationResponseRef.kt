package app.navigation

import com.altatix.client.response.NavigationResponse

private class NavigationResponseRef(
    private val service: NavigationService,
) : Function4<String, String?, String?, String?, NavigationResponse> {
    override fun invoke(
        ip: String,
        tag: String?,
        application: String?,
        fileId: String?,
    ): NavigationResponse {
        // Forwards the arguments unchanged; ip is required, while tag, application and fileId may
        // be null.
        return service.requestNavigation(ip, tag, application, fileId)
    }
}
