/*
 * Binds a service, request context and usage place, so each call supplies only a document and
 * delegates to service.resolveUsage.
 */
package app.navigation

import com.altatix.client.response.NavigationResponse
import com.altatix.sourceparser.usage.UsagePlace

class FindUsagesLambda(
    private val service: NavigationService,
    private val request: RequestContext,
    private val place: UsagePlace,
) {
    suspend operator fun invoke(document: NavigationDocument): NavigationResponse {
        return service.resolveUsage(request, document, place)
    }
}
