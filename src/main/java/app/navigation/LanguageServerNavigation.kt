/*
 * Implements NavigationApi for one language server: each request moves onto the IO dispatcher and
 * goes to NavigationService, whose wrapped helper opens the request's document and turns results
 * into responses. Expanding a hierarchy resolves a handle from HierarchyHandles into either a
 * stored item or a stored place. Usage searches tag every hit as direct, reference or a base
 * member before UsageCollector sorts the rows. start builds the paths, connection, handles and
 * service together and passes the connection in so that close shuts it down.
 */
package app.navigation

import com.altatix.client.request.HeaderSourceRequest
import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.InactiveRegionsRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.HeaderSourceResponse
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.InactiveRegionsResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.RegionResponse
import com.altatix.client.response.UsagesResponse
import com.altatix.languageserver.LanguageServerConnection
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationResult
import com.altatix.navigation.HierarchyHandles
import com.altatix.sourceparser.usage.UsagePlace
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * NavigationApi over one language server: NavigationService's handlers, BaseUsages' supertype walk (super
 * members, usages through base members) and HierarchyHandles (expanding a hierarchy by handle).
 */
class LanguageServerNavigation(
    private val service: NavigationService,
    private val client: LanguageServerClient,
    private val paths: WorkspacePaths,
    private val handles: HierarchyHandles,
    private val connection: AutoCloseable? = null,
) : NavigationApi, AutoCloseable {

    /** Definition; on a declaration (every target on the caret's line), its usages. */
    override suspend fun navigate(navigationRequest: NavigationRequest): NavigationResponse = blocking {
        // The document is opened first, whenReady holds the query until the server is ready, and
        // the result is flattened into the response.
        service.wrapped({ context ->
            context.withDocument { document ->
                service.whenReady { service.definitionOrUsages(context.targetLocator, document, context.position) }
            }
        }, NavigationResult::flatten) { navigationRequest }
    }

    /** This API with `navigate` the plain definition, for read_declaration, which reads the first target as the declaration. */
    val definitionApi: NavigationApi = object : NavigationApi by this {
        // Delegation by this forwards every other member here; only navigate differs, going
        // straight to handleGotoDefinition without the usages fallback.
        override suspend fun navigate(navigationRequest: NavigationRequest) = blocking { service.handleGotoDefinition(navigationRequest) }
    }

    override suspend fun findDeclaration(navigationRequest: NavigationRequest): NavigationResponse =
        blocking { service.handleGotoDeclaration(navigationRequest) }

    override suspend fun findImplementations(navigationRequest: NavigationRequest): NavigationResponse =
        blocking { service.handleGotoImplementations(navigationRequest) }

    /** The nearest base declarations of the member at the place, past bases that do not declare it. */
    override suspend fun findSuperMethods(navigationRequest: NavigationRequest): NavigationResponse = blocking {
        // A null from wrapped becomes an "empty" response carrying the fixed message.
        service.wrapped({ context -> context.withDocument { document -> service.findNearestTargets(context, document) } }) {
            navigationRequest
        }?.flatten() ?: NavigationResponse("empty", emptyList(), "There is no member of a type at that place.")
    }

    override suspend fun getHierarchy(hierarchyRequest: HierarchyRequest): HierarchyResponse =
        blocking { service.handleTypeHierarchy(hierarchyRequest) }

    override suspend fun expandHierarchy(hierarchyExpandRequest: HierarchyExpandRequest): HierarchyResponse {
        val direction = hierarchyExpandRequest.direction
        // An unknown handle throws a 404 before any work is dispatched to IO.
        return when (val locator = handles.lookup(hierarchyExpandRequest.handle)) {
            null -> throw CodedException(404, "${hierarchyExpandRequest.handle} is no handle of this session; ask for the hierarchy again.")
            is HierarchyHandles.Item -> blocking {
                // The stored item's own target place becomes the request's file and position, so
                // wrapped has a document to open.
                val at = paths.response(locator.item.target)
                service.wrapped({ service.hierarchyOf(locator.item, direction) }) {
                    NavigationRequest(at.path, null, at.line, at.character)
                }
            }
            is HierarchyHandles.Place -> blocking {
                // A place handle always asks again for a type hierarchy, with the requested
                // direction.
                service.handleTypeHierarchy(HierarchyRequest(locator.path, locator.line, locator.character, "type", direction))
            }
        }
    }

    /** The server's references, then the usages through the base members the symbol overrides; rows sorted local and non-test first. */
    override suspend fun findUsages(navigationRequest: NavigationRequest): UsagesResponse = blocking {
        // The search starts with no usages and a count of 0 and fills both as it runs; afterwards
        // count is the number of direct targets and usages the base members found.
        val pairs = service.wrapped({ context ->
            context.withDocument { document ->
                val search = NavigationSearchLambda(emptyList(), 0, service, navigationRequest)
                val definitions = service.whenReady { search(context.targetLocator, document, context.position) }
                // The direct targets come first, then each base member's.
                val tags = List(search.count) { DIRECT } + search.usages.flatMap { found -> found.targets.map { "${found.owner}::${found.member}" } }
                definitions.targets.zip(tags).flatMap { (target, tag) ->
                    // The server answers nothing inside a system header opened on its own: a direct target outside the
                    // workspace is asked about at the request's own place.
                    val outside = tag == DIRECT && paths.relativeOf(target.uri) == null
                    // A target whose text cannot be read adds no rows.
                    val text = paths.read(target.uri) ?: return@flatMap emptyList()
                    val targetDocument = if (outside) document
                        else context.targetLocator.documentFor(target.uri, languageIdOf(target.uri.substringAfterLast('/')), text)
                    val start = if (outside) context.position else target.selectionRange.start
                    // Each hit of the usage search keeps the tag of the target it came from.
                    FindUsagesLambda(service, context, UsagePlace(start.line, start.character))(targetDocument).targets.map { it to tag }
                }
            }
        }) { navigationRequest }
        usages(pairs, navigationRequest)
    }

    /** The server's references to the symbol at the place. */
    override suspend fun findReferences(navigationRequest: NavigationRequest): UsagesResponse = blocking {
        // Every fetched reference is converted to a response target and tagged as a plain
        // reference.
        val targets = service.wrapped({ context -> context.withDocument(ReferencesFetchLambda(service, context)) }) { navigationRequest }
        usages(targets.map { paths.response(it) to REFERENCE }, navigationRequest)
    }

    override suspend fun readFileText(path: String): FileTextResponse {
        // lib: sources are answered first, read through the library navigator with the client for
        // server-side reads, and typed by their label.
        paths.library.findSourceByUri(path)?.let { source ->
            return FileTextResponse(path, paths.library.readLibraryText(source, client, client), languageIdOf(source.label))
        }
        paths.uriOf(path)
        // Unreadable workspace files become a 404.
        val text = paths.read(path) ?: throw CodedException(404, "$path cannot be read.")
        return FileTextResponse(path, text, languageIdOf(path))
    }

    /** The header of a source or the source of a header: the server's answer, else a file of the same name nearby. */
    override suspend fun getHeaderSource(headerSourceRequest: HeaderSourceRequest): HeaderSourceResponse = blocking {
        val file = headerSourceRequest.file
        // The position is 0,0 because only the file matters to the server's switch request.
        val counterpart = service.wrapped({ context -> context.withDocument { context.targetLocator.switchSourceHeader(context.documentUri) } }) {
            NavigationRequest(file, null, 0, 0)
        }
        // A server answer is made workspace-relative when possible and otherwise kept as given;
        // with no answer, IncludeResolver searches from the workspace root.
        val path = counterpart?.let { paths.relativeOf(it) ?: it } ?: IncludeResolver.findCounterpart(paths.root, file)
        HeaderSourceResponse(path, if (path == null) "$file has no header or source counterpart." else null)
    }

    override suspend fun getInactiveRegions(inactiveRegionsRequest: InactiveRegionsRequest): InactiveRegionsResponse = blocking {
        val region = service.inactiveRegions(inactiveRegionsRequest)
        // Ranges are copied into response rows; with no region at all the list is empty and a
        // message says so.
        val ranges = region?.ranges.orEmpty().map { RegionResponse(it.start.line, it.start.character, it.end.line, it.end.character) }
        InactiveRegionsResponse(ranges, if (region == null) "The server reported nothing about ${inactiveRegionsRequest.file}." else null)
    }

    override fun close() {
        // Null unless the instance was built by start.
        connection?.close()
    }

    private suspend fun usages(pairs: List<Pair<NavigationTargetResponse, String>>, request: NavigationRequest): UsagesResponse {
        // coroutineScope makes the collector's child coroutines finish before the rows are
        // returned.
        val rows = coroutineScope { NavigationService.UsageCollector(pairs, request, service).collectSortedUsages(this) }
        return UsagesResponse(rows, if (rows.isEmpty()) "The language server found no usages there." else null)
    }

    /** NavigationService's handlers block; they run on the IO pool. */
    private suspend fun <T> blocking(call: suspend () -> T): T = withContext(IoDispatchers.io()) { call() }

    companion object {
        /**
         * Tag of the server's direct targets in findUsages; only these can fall back to the
         * request's own place.
         */
        private const val DIRECT = "direct"
        private const val REFERENCE = "reference"

        /** Starts the configured language server (LanguageServerConnection.command) for [workspace]. */
        fun start(workspace: Path, library: LibrarySourceNavigator): LanguageServerNavigation {
            // toRealPath resolves links and throws NoSuchFileException when the workspace does not
            // exist.
            val paths = WorkspacePaths(workspace.toRealPath(), library)
            val connection = try {
                LanguageServerConnection(paths.root, paths)
            } catch (failure: LanguageServerFailure) {
                // A start failure becomes a 502 with the failure's message.
                throw CodedException(502, failure.message ?: "The language server could not be started.")
            }
            val handles = HierarchyHandles()
            // The one connection serves as the service's server, this class's client and the
            // closable, and the same handles instance is shared so that handles issued by the
            // service resolve in expandHierarchy.
            return LanguageServerNavigation(NavigationService(connection, paths, handles), connection, paths, handles, connection)
        }
    }
}
