/*
 * Merges the targets found directly at a position with the targets of base usages into one result.
 * The base-usage lookup runs in async alongside the direct search, and coroutineScope waits for it
 * before returning.
 */
package app.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.languageserver.NavigationResult
import com.altatix.navigation.BaseUsages
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.eclipse.lsp4j.Position

class NavigationSearchLambda(
    // Written by invoke so the caller can read the found usages and the direct target count.
    var usages: List<BaseUsages.Found>,
    var count: Int,
    private val service: NavigationService,
    private val request: NavigationRequest,
) {
    suspend operator fun invoke(
        source: DocumentSource,
        document: NavigationDocument,
        position: Position,
    ): NavigationResult = coroutineScope {
        val deferred = async { service.findBaseUsages(source, document, request, position) }
        val result = source.findTargets(document, position, false)

        usages = deferred.await()
        // Direct targets come first in the merged list, so indices below count are the direct
        // ones.
        count = result.targets.size
        val allTargets = usages.flatMapTo(mutableListOf()) { it.targets }

        result.copy(targets = result.targets + allTargets)
    }
}
