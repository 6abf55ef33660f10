/*
 * Answers editor navigation requests (find usages, go to definition, declaration and
 * implementations, call and type hierarchies, inactive regions) by querying a language server
 * client. The handle methods and inactiveRegions all go through wrapped. It builds a
 * RequestContext from the request's file URI, position and source text, runs the suspending work
 * under runBlocking on an IO dispatcher, and turns a LanguageServerFailure into a 502
 * CodedException. Server queries are mostly run through whenReady, which waits for the server to
 * stop being busy before querying. Hierarchy answers store each item in HierarchyHandles so it can
 * be expanded later, and UsageCollector reads each usage file once and sorts the combined results.
 */
package app.navigation

import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.InactiveRegionsRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.HierarchyItemResponse
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.SymbolUseResponse
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.NavigationTarget
import com.altatix.navigation.BaseUsages
import com.altatix.navigation.HierarchyHandles
import com.altatix.navigation.IndexCallers
import com.altatix.navigation.LibrarySource
import com.altatix.sourceparser.declaration.MemberOverrides
import com.altatix.sourceparser.usage.ReferenceFinder
import com.altatix.sourceparser.usage.SymbolFormatter
import com.altatix.sourceparser.usage.UsagePlace
import com.altatix.sourceparser.usage.UsageSymbolResolver
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Position

/**
 * LSP-backed navigation handlers (definition/usages/hierarchy/declaration/implementations).
 */
class NavigationService(
    private val client: LanguageServerClient,
    private val paths: WorkspacePaths,
    private val handles: HierarchyHandles,
) : NavigationHandler, WithDeliberation {

    /**
     * This handler and the next three differ only in the client call passed to navigate; navigate
     * flattens each NavigationResult into a Response.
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

    /**
     * The document and position come from a NavigationRequest rebuilt from the hierarchy request's
     * file, line and character, with null as its second argument.
     */
    override fun handleTypeHierarchy(request: HierarchyRequest): HierarchyResponse =
        wrapped({
            // Order matters: kind "call" is checked first, so a call hierarchy is loaded whatever
            // the server's capabilities are, and direction is passed on unchanged.
            when {
                request.kind == "call" -> loadHierarchyRoot(it, request.direction)
                // Only when the client advertises typeHierarchy is the server's own hierarchy
                // used; otherwise one is assembled from the source parser and implementation
                // queries.
                it.targetLocator.capabilities().typeHierarchy ->
                    expandHierarchy(it, request.direction)
                else -> collectHierarchy(it, request.direction)
            }
        }) { NavigationRequest(request.file, null, request.line, request.character) }

    /**
     * Runs a navigation [op] for the request's document and flattens the resulting locations.
     */
    private fun navigate(
        request: NavigationRequest,
        op: suspend (LanguageServerClient, DocumentId, Position) -> NavigationResult,
    ): Response = wrapped({
        // withDocument supplies the document handle, and the op receives the context's client
        // (targetLocator), that document and the request position.
        it.withDocument { doc ->
            whenReady(
                {
                    // The query is passed unevaluated, so it runs only when whenReady invokes
                    // it.
                    op(
                        it.targetLocator,
                        doc,
                        it.position
                    )
                }
            )
        }
    }, NavigationResult::flatten) { request }

    /**
     * Returns the inactive regions the client reported for the request's document, if any.
     */
    private fun queryInactiveRegions(state: RequestContext): InactiveRegion? {
        val client = state.targetLocator
        val uri = state.documentUri
        // Takes the first reported entry whose uri equals the request's document URI, so the
        // result is null when the server has reported nothing for this file.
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
        text: String,
        symbol: String,
        containingType: String,
    ): UsagePlace? =
        coroutineScope { MemberOverrides.locateMember(source.label, text, symbol, containingType) }

    /** Resolves the symbol at the request's line and character. */
    private suspend fun symbolAtUsage(request: NavigationRequest, path: String): String =
        coroutineScope {
            // The source is the request's own text when present, else the file read from disk, so
            // unsaved edits are resolved as the request sent them.
            UsageSymbolResolver.resolve(path, sourceFor(request), UsagePlace(request.line, request.character))
        }

    /**
     * The base-usage finder reads documents by URI through the workspace paths.
     */
    private val baseUsages = BaseUsages { uri -> paths.read(uri) }

    /**
     * Runs [block] for the place the request from [place] names (server, document, position); a server
     * that cannot answer gives a coded error.
     */
    fun <T> wrapped(block: suspend (RequestContext) -> T, place: () -> NavigationRequest): T = wrapped(block, { it }, place)

    /**
     * Everything before the try runs eagerly, so a file with no request text that cannot be read
     * fails with 404 from sourceFor before any server call; only LanguageServerFailure is mapped
     * to 502, and transform runs after runBlocking returns.
     */
    fun <T, R> wrapped(block: suspend (RequestContext) -> T, transform: (T) -> R, place: () -> NavigationRequest): R {
        val request = place()
        val uri = paths.uriOf(request.file)
        val context = RequestContext(client, uri, Position(request.line, request.character), request, sourceFor(request))
        return try {
            transform(runBlocking(IoDispatchers.io()) { block(context) })
        } catch (failure: LanguageServerFailure) {
            // A failure without a message falls back to a fixed text.
            throw CodedException(502, failure.message ?: "The language server could not answer.")
        }
    }

    /** Runs [query] once the server is ready: while it is busy (opened files, progress work) it waits, at most readinessTimeout. */
    suspend fun <T> whenReady(query: suspend () -> T): T {
        // The result of the timed wait is discarded: first suspends until an emission reports busy
        // false, and if none arrives within readinessTimeout the query still runs.
        withTimeoutOrNull(readinessTimeout()) { client.readinessFlow().first { !it.busy } }
        return query()
    }

    /**
     * runBlocking with no dispatcher blocks the calling thread until the query finishes, even when
     * called from code already inside wrapped's runBlocking.
     */
    fun inactiveRegionsFor(query: suspend () -> InactiveRegion?): InactiveRegion? = runBlocking { query() }

    /** The inactive regions of the request's file, once the server has read it. */
    fun inactiveRegions(request: InactiveRegionsRequest): InactiveRegion? =
        wrapped({ context -> context.withDocument { whenReady { queryInactiveRegions(context) } } }) {
            NavigationRequest(request.file, null, 0, 0)
        }

    /** The request's source text: the text it carries, else its file's. */
    internal fun sourceFor(request: NavigationRequest): String =
        request.text ?: fileText(request.file) ?: throw CodedException(404, "${request.file} cannot be read.")

    /** The text of a workspace file or library source. */
    fun fileText(path: String): String? = paths.read(path)

    /** Lines [from] (inclusive) to [to] (exclusive), clamped; null when none is left. */
    fun sliceLines(lines: List<String>, from: Int, to: Int): String? {
        val start = from.coerceAtLeast(0)
        val end = to.coerceAtMost(lines.size)
        // Equal or crossed bounds, such as from 5 to 5, give null; the "\r" is stripped because
        // the text was split on '\n' only, which leaves it at the end of each CRLF line.
        return if (start >= end) null else lines.subList(start, end).joinToString("\n") { it.removeSuffix("\r") }
    }

    /** Usages of the symbol at [place] in [document], as the server's references. */
    suspend fun resolveUsage(context: RequestContext, document: NavigationDocument, place: UsagePlace): Response =
        whenReady { context.targetLocator.references(document, Position(place.line, place.character)) }.flatten()

    /** The base types declaring the member at [position], with their definitions. */
    suspend fun findBaseUsages(
        source: DocumentSource,
        document: NavigationDocument,
        request: NavigationRequest,
        position: Position,
    ): List<BaseUsages.Found> = baseUsages.findUsages(
        source, document, request.file, sourceFor(request), UsagePlace(position.line, position.character), { serverLanguageId(it, request.file) },
    )

    /** The nearest base declarations of the member at the request's place; null when no member of a type is there. */
    suspend fun findNearestTargets(context: RequestContext, document: NavigationDocument): NavigationResult? =
        baseUsages.findNearestTargets(
            context.targetLocator, document, context.request.file, sourceFor(context.request),
            UsagePlace(context.position.line, context.position.character), { serverLanguageId(it, context.request.file) },
        )?.let { NavigationResult(it, paths) }

    /** The call hierarchy at the request's place with its "incoming" or "outgoing" calls. */
    private suspend fun loadHierarchyRoot(context: RequestContext, direction: String): HierarchyResponse {
        // Only the first call hierarchy root is used; an empty list becomes null and hierarchyOf
        // answers with its no-hierarchy message.
        val roots = context.withDocument { document -> whenReady { ReferencesLookup(context, document).findCallHierarchy() } }
        return hierarchyOf(roots.firstOrNull(), direction)
    }

    /** The server's type hierarchy at the request's place with its "super" or "sub" types. */
    private suspend fun expandHierarchy(context: RequestContext, direction: String): HierarchyResponse {
        // The lookup object is built with this service and the context, then applied to the
        // document; as with call hierarchies, only the first root is expanded.
        val roots = context.withDocument { document -> ReferenceSearchLambda(this, context)(document) }
        return hierarchyOf(roots.firstOrNull(), direction)
    }

    /**
     * A type hierarchy for a server without one: supertypes are the declarations of the base names the
     * source parser finds at the type declared there, subtypes the server's implementations.
     */
    private suspend fun collectHierarchy(context: RequestContext, direction: String): HierarchyResponse =
        context.withDocument { document ->
            val place = UsagePlace(context.position.line, context.position.character)
            val targets = whenReady {
                // Any direction other than "sub" takes the supertype path.
                if (direction == "sub") {
                    // Uses the constructor's client, not the context's targetLocator, and returns
                    // the server's implementation targets as they are.
                    client.implementations(document, context.position).targets
                } else {
                    // Each supertype position the parser finds is resolved through a declaration
                    // query; names with no declaration target are dropped by mapNotNull, and no
                    // supertype member gives an empty list.
                    MemberOverrides.findSupertypeMember(context.request.file, sourceFor(context.request), place, "", -1)
                        ?.supertypes.orEmpty()
                        .mapNotNull { client.declaration(document, Position(it.line, it.character)).targets.firstOrNull() }
                }
            }
            // The root item is a zero-width range at the request position in the request document,
            // so placeItem names it after the word there.
            val at = org.eclipse.lsp4j.Range(context.position, context.position)
            HierarchyResponse(placeItem(NavigationTarget(context.documentUri, at, at)), direction, targets.map { placeItem(it) })
        }

    /** A hierarchy item with its [direction] neighbours, each with a handle that expands it. */
    internal suspend fun hierarchyOf(root: HierarchyContext?, direction: String): HierarchyResponse {
        // A missing root gives a response with no item, no neighbours and an explanatory message
        // instead of failing.
        root ?: return HierarchyResponse(null, direction, emptyList(), "There is no hierarchy at that place.")
        // Each neighbour is turned into an item by item, so every neighbour also gets a stored
        // handle the client can send back to expand it.
        val neighbours = whenReady { client.hierarchyNeighbours(root, direction) }
        return HierarchyResponse(item(root), direction, neighbours.map { item(it) })
    }

    private suspend fun item(context: HierarchyContext): HierarchyItemResponse {
        val handle = handles.store(HierarchyHandles.Item(paths.root, WorkspacePaths.ADAPTER, paths.root, context))
        // The handle returned by the store is sent with the item; the location is converted to
        // response form by paths.response.
        return HierarchyItemResponse(context.name, context.kind, context.detail, paths.response(context.target), handle)
    }

    private suspend fun placeItem(target: NavigationTarget): HierarchyItemResponse {
        val at = target.selectionRange.start
        val response = paths.response(target)
        // The name is the word at the selection start in the target file; if the file cannot be
        // read or no word is found there, the response label is used.
        val name = paths.read(target.uri)?.let { WordFinder.wordAt(it, at.line, at.character) } ?: response.label
        val place = HierarchyHandles.Place(paths.root, WorkspacePaths.ADAPTER, paths.root, target.uri, response.path, at.line, at.character)
        // Items built from places are always reported with kind "type" and no detail.
        return HierarchyItemResponse(name, "type", null, response, handles.store(place))
    }

    /**
     * A "plaintext" language id becomes null.
     */
    private fun serverLanguageId(fileName: String, requesting: String): String? =
        languageIdOf(languageFileOf(fileName, requesting)).takeIf { it != "plaintext" }

    suspend fun runWith(k: String, from: Int, to: Int): IndexCallers? =
        null

    /**
     * Picks between the server's navigation answer and a fallback when that answer is empty or
     * only points back at the cursor's own line.
     */
    suspend fun definitionOrUsages(
        resolver: DocumentSource,
        document: NavigationDocument,
        position: Position,
    ): NavigationResult {
        val navResult = resolver.navigateAt(document, position)
        val sameLocation = navResult.targets.isNotEmpty() &&
            navResult.targets.all { it.uri == document.uri() && it.selectionRange.start.line == position.line }
        // With the declaration setting off, or with targets that lead elsewhere, the server answer
        // is returned unchanged.
        if (!resolver.settings().declaration || (navResult.targets.isNotEmpty() && !sameLocation)) {
            return navResult
        }
        val fallback = resolver.findFallback(document, position)
        // The fallback wins only when it found something; otherwise the empty or self-pointing
        // answer is returned.
        return if (fallback.targets.isNotEmpty()) fallback else navResult
    }

    /**
     * Each target is paired with a tag string that is copied into its SymbolUseResponse.
     */
    class UsageCollector(
        private val targets: List<Pair<NavigationTargetResponse, String>>,
        private val request: NavigationRequest,
        private val service: NavigationService,
    ) {
        suspend fun collectSortedUsages(
            scope: CoroutineScope,
        ): List<SymbolUseResponse> {
            // Targets at the same path, line and character are merged, and the first pair with its
            // tag is kept.
            val distinct = targets.distinctBy { Triple(it.first.path, it.first.line, it.first.character) }
            val byFile = distinct.groupBy { it.first.path }
            // One async job per file runs in the caller's scope; awaitAll keeps file order and
            // rethrows the first failure.
            val collected = byFile
                .map { (path, pairs) -> scope.async { buildSymbolUses(pairs, path) } }
                .awaitAll()
                .flatten()
            // Booleans sort false first, so workspace usages come before external ones and
            // non-test files before test files, then by path, line and character.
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
            // The requesting file uses the request's text so unsaved edits match; an unreadable
            // file gives empty text, which splits into one empty line.
            val text = if (isCurrent) {
                service.sourceFor(request)
            } else {
                service.fileText(path)
            }.orEmpty()
            val lines = text.split('\n')
            // The language comes from the first target's label, and positions keep target order so
            // each usage lines up with its target by index.
            val usages = withContext(IoDispatchers.io()) {
                val label = targets.first().label
                val positions = targets.map { UsagePlace(it.line, it.character) }
                ReferenceFinder.collect(languageFileOf(label, request.file), text, positions)
            }
            // All usages in a file share one test flag, taken from the path only when the file's
            // first target is not external.
            val fileIsTest = !targets.first().external && SymbolFormatter.isTestFile(path)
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

    /**
     * The readiness timeout is fixed at 30 seconds and bounds each whenReady wait.
     */
    companion object {
        /** The longest a query waits for a busy server. */
        fun readinessTimeout(): Duration = 30.seconds
    }
}
