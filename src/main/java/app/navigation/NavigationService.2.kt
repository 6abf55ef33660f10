package app.navigation

import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.HierarchyResponse
import com.altatix.languageserver.NavigationResult
import com.altatix.navigation.LibrarySource
import com.altatix.sourceparser.declaration.MemberOverrides
import com.altatix.sourceparser.usage.UsagePlace
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import org.eclipse.lsp4j.Position

/**
 * LSP-backed navigation handlers (definition/usages/hierarchy/declaration/implementations).
 */
class NavigationService : NavigationHandler, WithDeliberation {

    /**
     * The four handlers differ only in the query they pass to navigate; wrapping and flattening
     * the result are shared.
     */
    override fun handleFindUsage(request: NavigationRequest): Response =
        navigate(request) { navTarget, doc, pos ->
            navTarget.getUsages(doc, pos)
        }

    override fun handleGotoDefinition(request: NavigationRequest): Response =
        navigate(request) { navTarget, doc, pos ->
            navTarget.getDefinition(doc, pos)
        }

    override fun handleGotoDeclaration(request: NavigationRequest): Response =
        navigate(request) { navTarget, doc, pos ->
            navTarget.getDeclaration(doc, pos)
        }

    override fun handleGotoImplementations(request: NavigationRequest): Response =
        navigate(request) { navTarget, doc, pos ->
            navTarget.getImplementations(doc, pos)
        }

    override fun handleTypeHierarchy(request: HierarchyRequest): HierarchyResponse =
        wrapped({
            when {
                // A "call" request is checked first, so it loads a call hierarchy root even when
                // the server supports type hierarchies.
                request.kind == "call" -> loadHierarchyRoot(it, request.direction)
                // When the server advertises type hierarchy support, it expands the hierarchy;
                // otherwise collectHierarchy builds it.
                it.targetLocator.capabilities().typeHierarchy ->
                    expandHierarchy(it, request.direction)
                else -> collectHierarchy(it, request.direction)
            }
        }) { request.uri }

    /**
     * Runs a navigation [op] for the request's document and flattens the resulting locations.
     */
    private fun navigate(
        request: NavigationRequest,
        op: suspend (LanguageServerClient, DocumentId, Position) -> NavigationResult,
    ): Response = wrapped({
        // The query runs inside withDocument, so it receives the document id that withDocument
        // supplies.
        it.withDocument { doc ->
            applyFilter(
                {
                    // The query is passed unevaluated, so it runs only when applyFilter invokes
                    // it.
                    op(
                        it.targetLocator,
                        doc,
                        it.position
                    )
                }
            )
        }
    }, NavigationResult::flatten) { request.uri }

    /**
     * Returns the inactive regions the client reported for the request's document, if any.
     */
    private fun queryInactiveRegions(state: RequestContext): InactiveRegion? {
        val client = state.targetLocator
        val uri = state.documentUri
        // Only the first report whose URI matches the request's document is used; with no match
        // the lambda yields null.
        return inactiveRegionsFor { client.inactiveRegions().firstOrNull { it.uri == uri } }
    }

    /** Looks up the overridden and overriding members of [symbol] in the request's source. */
    private suspend fun memberOverrides(
        request: NavigationRequest,
        symbol: String,
        containingType: String,
    ): Pair<List<String>, List<String>> =
        coroutineScope { MemberOverrides.overrideChains(symbol, sourceFor(request), containingType) }

    /** Locates [symbol] of [containingType] inside a library [source]. */
    private suspend fun librarySourcePlace(
        source: LibrarySource,
        symbol: String,
        containingType: String,
    ): UsagePlace =
        coroutineScope { MemberOverrides.locateMember(source.label, symbol, containingType) }

    /** Resolves the symbol at the request's line and character. */
    private suspend fun symbolAtUsage(request: NavigationRequest, path: String): String =
        coroutineScope {
            UsageSymbolResolver.resolve(path, sourceFor(request), UsagePlace(request.line, request.character))
        }
}
