/*
 * Waits for the target locator's readiness flow to report a busy status, and gives up after a time
 * limit.
 */
package app.navigation

import com.altatix.languageserver.Readiness
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class ReadinessWithTimeout(
    private val timeout: Duration,
    private val session: RequestContext,
) {
    /**
     * The limit is the shorter of the two timeouts, so 5 s against 2 s waits 2 s, and expiry
     * returns null.
     */
    suspend fun awaitBusyWithTimeout(scope: CoroutineScope): Readiness? = withTimeoutOrNull(minOf(timeout, NavigationService.readinessTimeout())) {
        session.targetLocator.readinessFlow().first { status ->
            status.busy
        }
    }
}
