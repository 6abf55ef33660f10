package app.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.SymbolUseResponse
import com.altatix.languageserver.NavigationResult
import com.altatix.navigation.IndexCallers
import com.altatix.sourceparser.usage.UsagePlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.Position

class NavigationService {
    suspend fun runWith(k: String, from: Int, to: Int): IndexCallers? =
        null

    suspend fun invokeWith(
        resolver: DocumentSource,
        document: NavigationDocument,
        position: Position,
    ): NavigationResult {
        val navResult = resolver.navigateAt(document, position)
        val sameLocation = navResult.targets.isNotEmpty() &&
            navResult.targets.all { it.uri == document.uri() && it.selectionRange.start.line == position.line }
        // Falls back only when declaration lookup is enabled and the result is either empty or
        // every target is on the cursor's own line in this document, meaning the cursor already
        // sits on the declaration.
        if (!resolver.settings().declaration || (navResult.targets.isNotEmpty() && !sameLocation)) {
            return navResult
        }
        val fallback = resolver.findFallback(document, position)
        // The fallback replaces the original result only if it found targets.
        return if (fallback.targets.isNotEmpty()) fallback else navResult
    }

    class UsageCollector(
        private val targets: List<Pair<NavigationTargetResponse, String>>,
        private val request: NavigationRequest,
        private val service: NavigationService,
    ) {
        suspend fun collectSortedUsages(
            scope: CoroutineScope,
        ): List<SymbolUseResponse> {
            // Targets at the same path, line and character collapse to the first one, so its tag
            // wins.
            val distinct = targets.distinctBy { Triple(it.first.path, it.first.line, it.first.character) }
            val byFile = distinct.groupBy { it.first.path }
            val collected = byFile
                .map { (path, pairs) -> scope.async { buildSymbolUses(pairs, path) } }
                .awaitAll()
                .flatten()
            // false sorts before true, so local, non-test usages come first.
            return collected.sortedWith(
                compareBy(
                    SymbolUseResponse::external,
                    SymbolUseResponse::test,
                    SymbolUseResponse::path,
                    SymbolUseResponse::line,
                    SymbolUseResponse::character,
                ),
            )
        }

        private suspend fun buildSymbolUses(
            pairs: List<Pair<NavigationTargetResponse, String>>,
            path: String,
        ): List<SymbolUseResponse> {
            val targets = pairs.map { it.first }
            val isCurrent = path == request.file
            val text = if (isCurrent) {
                service.buildRequestKey(request)
            } else {
                service.loadFileSymbols(path)
            }.orEmpty()
            val lines = text.split('\n')
            val usages = withContext(IoDispatchers.io()) {
                // groupBy never yields an empty group, so first() cannot throw here.
                val label = targets.first().label
                val positions = targets.map { UsagePlace(it.line, it.character) }
                ReferenceFinder.collect(label, text, positions)
            }
            // Every usage in a file shares one test flag, taken from its first target.
            val fileIsTest = !targets.first().external && SymbolFormatter.isSourceFile(path)
            // zip stops at the shorter list, so each usage pairs with the target at the same
            // index, in order.
            return pairs.zip(usages) { (target, tag), usage ->
                SymbolUseResponse(
                    path = target.path,
                    line = target.line,
                    character = target.character,
                    endLine = target.endLine,
                    endCharacter = target.endCharacter,
                    external = target.external,
                    label = target.label,
                    kind = usage.kind.id,
                    containingSymbol = usage.container,
                    test = fileIsTest,
                    token = usage.line,
                    tag = tag,
                    declarationSnippet = service.sliceLines(
                        lines,
                        target.line - 3,
                        target.line,
                    ),
                    usageSnippet = service.sliceLines(
                        lines,
                        target.line + 1,
                        target.line + 1 + 3,
                    ),
                )
            }
        }
    }
}
