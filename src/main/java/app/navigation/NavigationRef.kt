package app.navigation

import com.altatix.client.response.NavigationResponse

private class NavigationRef(
    private val service: NavigationService,
) : Function4<String, String?, String?, String?, NavigationResponse> {
    override fun invoke(
        ip: String,
        tag: String?,
        application: String?,
        fileId: String?,
    ): NavigationResponse {
        // Forwards the same way as NavigationResponseRef: ip is required, the other three
        // arguments are nullable.
        return service.requestNavigation(ip, tag, application, fileId)
    }
}
