/*
 * Asks ReferenceFinder for the usage kind of a fixed symbol, passing the service's source for the
 * request and a UsagePlace built from the request's line and character.
 */
package app.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.sourceparser.usage.UsagePlace
import com.altatix.sourceparser.usage.ReferenceFinder
import kotlinx.coroutines.CoroutineScope

class UsagePlaceLambda(
    private val symbol: String,
    private val service: NavigationService,
    private val request: NavigationRequest,
) {
    suspend fun runAsync(scope: CoroutineScope): String {
        return ReferenceFinder.usageKind(
            symbol,
            service.sourceFor(request),
            UsagePlace(request.line, request.character),
        )
    }
}
