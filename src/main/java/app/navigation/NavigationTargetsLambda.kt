/*
 * Supplies a suspend lambda that ignores both string arguments and always returns an empty list of
 * navigation targets.
 */
package app.navigation

import com.altatix.client.response.NavigationTargetResponse

private class NavigationTargetsLambda : suspend (String, String) -> List<NavigationTargetResponse> {
    override suspend fun invoke(
        first: String,
        second: String,
    ): List<NavigationTargetResponse> = emptyList()
}
