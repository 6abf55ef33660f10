/*
 * Answers every navigation-target lookup with an empty list, ignoring the name.
 */
package app.navigation

import com.altatix.client.response.NavigationTargetResponse

internal class EmptyNavigationTargets {
    suspend fun findNavigationTargets(name: String): List<NavigationTargetResponse> = emptyList()
}
