/*
 * Does the same declaring-type lookup as the cursor-position version, but takes the request from a
 * RequestContext and uses a UsagePlace that was built elsewhere.
 */
package app.navigation

import com.altatix.sourceparser.declaration.DeclaredType
import com.altatix.sourceparser.declaration.MemberOverrides
import com.altatix.sourceparser.usage.UsagePlace
import kotlinx.coroutines.CoroutineScope

internal class OverridesFromPlace(
    private val session: RequestContext,
    private val navigation: NavigationService,
    private val place: UsagePlace,
) {
    /**
     * The file and the source both come from session.request, so they describe the same request.
     */
    suspend fun lookupOverridesAt(scope: CoroutineScope): DeclaredType? = MemberOverrides.findDeclaringType(
        session.request.file,
        navigation.sourceFor(session.request),
        place,
    )
}
