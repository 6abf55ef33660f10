/*
 * Asks ReferenceFinder how a symbol is used at the request's line and character, in the source
 * NavigationService provides for that request.
 */
package app.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.sourceparser.usage.UsagePlace
import com.altatix.sourceparser.usage.ReferenceFinder
import kotlinx.coroutines.CoroutineScope

internal class UsageLookup(
    private val symbol: String,
    private val navigation: NavigationService,
    private val request: NavigationRequest,
) {
    /**
     * The string ReferenceFinder returns is passed back unchanged.
     */
    suspend fun lookupUsage(scope: CoroutineScope): String = ReferenceFinder.usageKind(
        symbol,
        navigation.sourceFor(request),
        UsagePlace(request.line, request.character),
    )
}
