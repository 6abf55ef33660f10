/*
 * Runs one language server process and talks LSP to it through lsp4j. The constructor starts the
 * process, connects an inner Client as the receiving side, waits for `initialize`, sends
 * `initialized` and then, unless compile_commands.json exists, opens up to 200 workspace sources.
 * Each request goes through ask, which checks the process is alive, applies requestTimeout and
 * turns timeouts and error answers into LanguageServerFailure. Readiness is busy while any
 * document waits for the server's answer or any `$/progress` work is running. Documents are marked
 * pending on open or change and are settled by diagnostics, by clangd's inactive regions or by
 * closing them.
 */
package com.altatix.languageserver

import app.navigation.Capabilities
import app.navigation.HierarchyContext
import app.navigation.InactiveRegion
import app.navigation.LanguageServerClient
import app.navigation.NavigationDocument
import app.navigation.Settings
import app.navigation.DocumentSource
import app.navigation.languageIdOf
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.CallHierarchyCapabilities
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.DeclarationParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TypeHierarchyCapabilities
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The connection to one language server over lsp4j: launches [command] in [workspace], initializes it
 * (clangd's inactive regions included), keeps the opened documents, asks the requests and turns progress
 * into [Readiness] and every failure into [LanguageServerFailure]. [paths] maps the targets for the client.
 */
class LanguageServerConnection(
    private val workspace: Path,
    private val paths: TargetPaths,
    private val command: List<String> = command(),
    private val settings: Settings = Settings(),
    private val requestTimeout: Duration = 30.seconds,
) : LanguageServerClient, AutoCloseable {

    /**
     * The document as last sent, with its version, and the exact text sent; documentFor compares
     * this text so it can skip resending unchanged content.
     */
    private class Open(val document: NavigationDocument, val text: String)

    /**
     * Open documents keyed by URI string; readText serves its text from here, and documentFor uses
     * the stored version to number the next change.
     */
    private val documents = ConcurrentHashMap<String, Open>()
    /**
     * Serialises documentFor and closeDocument, so two concurrent edits of one file cannot both
     * read version N and both send N+1, or reach the server out of order.
     */
    private val lock = Mutex()

    /** Documents the server has not answered for yet (no diagnostics, or no inactive regions from clangd). */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * Tokens of `$/progress` work that has begun and not yet ended.
     */
    private val progress = ConcurrentHashMap.newKeySet<String>()
    /**
     * Starts not busy and is recomputed by markPending, settle and notifyProgress.
     */
    private val readiness = MutableStateFlow(Readiness(false))
    /**
     * The latest inactive regions per file; each notification replaces that file's entry.
     */
    private val regions = ConcurrentHashMap<String, InactiveRegion>()
    /**
     * Written in init once the server identifies itself; it chooses which notification settles a
     * pending document.
     */
    private var sendsInactiveRegions = false

    /**
     * Property initializers run in declaration order, so the process exists before init wires its
     * streams. Stderr is discarded, and a start failure becomes a LanguageServerFailure.
     */
    private val process: Process = try {
        ProcessBuilder(command).directory(workspace.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    } catch (e: java.io.IOException) {
        throw LanguageServerFailure("The language server \"${command.joinToString(" ")}\" could not be started: ${e.message}", e)
    }
    /**
     * Both are assigned in init, after the initialize handshake.
     */
    private val server: ClangdServer
    private val serverCapabilities: ServerCapabilities

    init {
        // Client receives the server's notifications and requests, and ClangdServer types the
        // proxy that sends requests.
        val launcher = Launcher.Builder<ClangdServer>()
            .setLocalService(Client())
            .setRemoteInterface(ClangdServer::class.java)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .create()
        // Starts reading the server's output on a background thread; without it the initialize
        // answer below would never arrive.
        launcher.startListening()
        server = launcher.remoteProxy
        val result = try {
            // Blocks the constructor with the timeout truncated to whole seconds, so 30 seconds
            // waits 30 and 1.5 seconds waits only 1.
            server.initialize(initializeParams()).get(requestTimeout.inWholeSeconds, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Stops the process so it does not outlive a constructor that throws.
            process.destroy()
            throw LanguageServerFailure("The language server \"${command.first()}\" did not initialize: ${e.message}", e)
        }
        serverCapabilities = result.capabilities
        // clangd answers the inactiveRegionsCapabilities the client advertised after each file's diagnostics.
        sendsInactiveRegions = result.serverInfo?.name == "clangd"
        // LSP requires `initialized` after the initialize answer and before any document is
        // opened.
        server.initialized(InitializedParams())
        openWorkspaceSources()
    }

    private fun initializeParams() = InitializeParams().apply {
        // Per LSP, the parent process id lets the server exit on its own once this JVM is gone.
        processId = ProcessHandle.current().pid().toInt()
        val root = workspace.toUri().toString()
        // rootUri and the single workspace folder carry the same root URI.
        @Suppress("DEPRECATION")
        rootUri = root
        workspaceFolders = listOf(WorkspaceFolder(root, workspace.name))
        capabilities = ClientCapabilities().apply {
            textDocument = ClangdTextDocumentCapabilities().apply {
                // The false argument declines dynamic registration; this is the same for
                // typeHierarchy.
                callHierarchy = CallHierarchyCapabilities(false)
                typeHierarchy = TypeHierarchyCapabilities(false)
            }
            // Lets the server create progress tokens and send `$/progress`, which feeds readiness
            // through the Client.
            window = WindowClientCapabilities().apply { workDoneProgress = true }
        }
    }

    /**
     * Opens the workspace's C/C++ sources and headers (at most [MAX_OPENED]): a server reading compile_flags.txt indexes
     * only open files, and usages, implementations and callers in the other files come from that index.
     */
    private fun openWorkspaceSources() {
        // With compile_commands.json present nothing is opened up front.
        if (Files.exists(workspace.resolve("compile_commands.json"))) return
        // Files under any path segment starting with "." (such as .git) are skipped, and the walk
        // stops after MAX_OPENED matches in walk order.
        val sources = Files.walk(workspace).use { walk ->
            walk.filter { it.isRegularFile() && it.extension in SOURCE_EXTENSIONS }
                .filter { path -> workspace.relativize(path).none { it.name.startsWith(".") } }
                .limit(MAX_OPENED.toLong()).toList()
        }
        for (file in sources) {
            // Unreadable files, including text that is not valid UTF-8, are skipped rather than
            // failing the constructor.
            val text = runCatching { Files.readString(file) }.getOrNull() ?: continue
            val uri = file.toUri().toString()
            // Stored as version 1, the same version didOpen sends; markPending comes first so
            // readiness is already busy before the server can answer.
            documents[uri] = Open(NavigationDocument(uri, languageIdOf(file.name), 1), text)
            markPending(uri)
            server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageIdOf(file.name), 1, text)))
        }
    }

    /**
     * targets accepts either answer shape, Location list or LocationLink list, and maps null to no
     * targets.
     */
    override suspend fun definition(document: NavigationDocument, position: Position) = NavigationResult(
        targets(ask("definition") { server.textDocumentService.definition(DefinitionParams(id(document), position)) }), paths,
    )

    override suspend fun declaration(document: NavigationDocument, position: Position): NavigationResult {
        // A server without declarationProvider answers with its definition.
        if (!capabilities().declaration) return definition(document, position)
        return NavigationResult(
            targets(ask("declaration") { server.textDocumentService.declaration(DeclarationParams(id(document), position)) }), paths,
        )
    }

    /**
     * This has the same mapping as definition.
     */
    override suspend fun implementations(document: NavigationDocument, position: Position) = NavigationResult(
        targets(ask("implementation") { server.textDocumentService.implementation(ImplementationParams(id(document), position)) }),
        paths,
    )

    override suspend fun references(document: NavigationDocument, position: Position): NavigationResult {
        // ReferenceContext(false) leaves the declaration itself out of the references.
        val params = ReferenceParams(id(document), position, ReferenceContext(false))
        return NavigationResult(ask("references") { server.textDocumentService.references(params) }.orEmpty().map(NavigationTarget::of), paths)
    }

    /**
     * Picks the call or the type hierarchy; a null answer yields an empty list, and each item is
     * wrapped with only the matching field set.
     */
    override suspend fun prepareHierarchy(document: NavigationDocument, position: Position, call: Boolean): List<HierarchyContext> =
        if (call) {
            ask("call hierarchy") { server.textDocumentService.prepareCallHierarchy(CallHierarchyPrepareParams(id(document), position)) }
                .orEmpty().map { HierarchyContext(call = it) }
        } else {
            ask("type hierarchy") { server.textDocumentService.prepareTypeHierarchy(TypeHierarchyPrepareParams(id(document), position)) }
                .orEmpty().map { HierarchyContext(type = it) }
        }

    override suspend fun hierarchyNeighbours(item: HierarchyContext, direction: String): List<HierarchyContext> {
        val service = server.textDocumentService
        // A context carrying a type item is treated as a type hierarchy even if it also holds a
        // call item.
        item.type?.let { type ->
            val found: List<TypeHierarchyItem>? = when (direction) {
                "super" -> ask("supertypes") { service.typeHierarchySupertypes(TypeHierarchySupertypesParams(type)) }
                "sub" -> ask("subtypes") { service.typeHierarchySubtypes(TypeHierarchySubtypesParams(type)) }
                else -> throw IllegalArgumentException("A type hierarchy goes \"super\" or \"sub\", not \"$direction\".")
            }
            return found.orEmpty().map { HierarchyContext(type = it) }
        }
        // Precondition: a context holding neither item throws NullPointerException here.
        val call: CallHierarchyItem = item.call!!
        return when (direction) {
            "incoming" -> ask("incoming calls") { service.callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams(call)) }
                .orEmpty().map { HierarchyContext(call = it.from) }
            "outgoing" -> ask("outgoing calls") { service.callHierarchyOutgoingCalls(CallHierarchyOutgoingCallsParams(call)) }
                .orEmpty().map { HierarchyContext(call = it.to) }
            else -> throw IllegalArgumentException("A call hierarchy goes \"incoming\" or \"outgoing\", not \"$direction\".")
        }
    }

    /**
     * Null when the server knows no counterpart.
     */
    override suspend fun switchSourceHeader(uri: String): String? =
        ask("switchSourceHeader") { server.switchSourceHeader(TextDocumentIdentifier(uri)) }

    /**
     * A snapshot taken at call time; regions that arrive later are not in the returned flow.
     */
    override fun inactiveRegions(): Flow<InactiveRegion> = regions.values.toList().asFlow()

    override fun readinessFlow(): StateFlow<Readiness> = readiness

    /**
     * Each provider is Either<Boolean, options>: options (right) count as support, left counts
     * when true, and an absent provider counts as none.
     */
    override fun capabilities() = Capabilities(
        typeHierarchy = serverCapabilities.typeHierarchyProvider?.let { it.isRight || it.left } == true,
        declaration = serverCapabilities.declarationProvider?.let { it.isRight || it.left } == true,
        contentSchemes = emptySet(),
    )

    override fun settings() = settings

    /**
     * Identical text returns the stored document without contacting the server or checking it is
     * alive. Otherwise the version goes up by one: first text sends didOpen at 1, and a new text
     * sends didChange at 2.
     */
    override suspend fun documentFor(uri: String, languageId: String, text: String): NavigationDocument = lock.withLock {
        val open = documents[uri]
        if (open != null && open.text == text) return@withLock open.document
        alive()
        val document = NavigationDocument(uri, languageId, (open?.document?.version ?: 0) + 1)
        documents[uri] = Open(document, text)
        // The server reads (and answers about) only the languages it serves.
        if (languageId in languageIds()) markPending(uri)
        if (open == null) {
            server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, 1, text)))
        } else {
            // Full-text sync: a single change event with no range replaces the whole content.
            server.textDocumentService.didChange(
                DidChangeTextDocumentParams(
                    VersionedTextDocumentIdentifier(uri, document.version), listOf(TextDocumentContentChangeEvent(text)),
                ),
            )
        }
        document
    }

    /**
     * Null for any URI not opened through this connection.
     */
    override suspend fun readText(uri: String): String? = documents[uri]?.text

    /**
     * Settles even when the URI was not open, so a stale pending mark cannot keep readiness busy.
     */
    override suspend fun closeDocument(uri: String) = lock.withLock {
        if (documents.remove(uri) != null) {
            server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
        }
        settle(uri)
    }

    /**
     * Always throws; this server has no content provider.
     */
    override suspend fun readContent(uri: String): String =
        throw LanguageServerFailure("The ${languageName()} language server serves no contents for $uri.")

    override fun languageIds() = listOf("c", "cpp", "objective-c", "objective-cpp")

    override fun languageName() = "C/C++"

    override fun reader(): (suspend (DocumentSource, String) -> String?)? = null

    /**
     * Sends a shutdown request, waiting up to 5 s, then an exit notification, with failures
     * ignored. If the process has not ended 5 s later it is destroyed.
     */
    override fun close() {
        if (process.isAlive) {
            runCatching { server.shutdown().get(5, TimeUnit.SECONDS); server.exit() }
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroy()
        }
    }

    private fun id(document: NavigationDocument) = TextDocumentIdentifier(document.uri())

    /**
     * A null answer means nothing found; either branch maps a null list to empty.
     */
    private fun targets(answer: Either<out List<Location>, out List<LocationLink>>?): List<NavigationTarget> = when {
        answer == null -> emptyList()
        answer.isLeft -> answer.left.orEmpty().map(NavigationTarget::of)
        else -> answer.right.orEmpty().map(NavigationTarget::of)
    }

    private fun alive() {
        if (!process.isAlive) throw LanguageServerFailure("The language server \"${command.first()}\" is not running.")
    }

    /**
     * Wraps one request: the alive check, a coroutine timeout, and a LanguageServerFailure naming
     * [what].
     */
    private suspend fun <T> ask(what: String, request: () -> CompletableFuture<T>): T {
        alive()
        return try {
            withTimeout(requestTimeout) { request().await() }
        } catch (e: TimeoutCancellationException) {
            throw LanguageServerFailure("The language server did not answer $what within $requestTimeout.", e)
        } catch (e: ResponseErrorException) {
            throw LanguageServerFailure("The language server could not answer $what: ${e.responseError.message}", e)
        } catch (e: ExecutionException) {
            throw LanguageServerFailure("The language server could not answer $what: ${e.cause?.message}", e)
        } catch (e: java.util.concurrent.CancellationException) {
            // A cancellation with the process gone is reported as a stopped server; otherwise it
            // is rethrown so the caller's own cancellation propagates.
            if (!process.isAlive) throw LanguageServerFailure("The language server stopped while answering $what.", e)
            throw e
        }
    }

    private fun markPending(uri: String) {
        pending += uri
        // Busy at once, without waiting for the set to be checked.
        readiness.value = Readiness(true)
    }

    private fun settle(uri: String) {
        pending -= uri
        // Busy while any document is pending or any progress token is open.
        readiness.value = Readiness(pending.isNotEmpty() || progress.isNotEmpty())
    }

    /** The server side, with clangd's `textDocument/switchSourceHeader`. */
    interface ClangdServer : LanguageServer {
        /**
         * clangd's extension method answers with the counterpart file's URI, or null.
         */
        @JsonRequest("textDocument/switchSourceHeader")
        fun switchSourceHeader(params: TextDocumentIdentifier): CompletableFuture<String?>
    }

    /** The client capabilities with clangd's `inactiveRegionsCapabilities`. */
    class ClangdTextDocumentCapabilities : TextDocumentClientCapabilities() {
        /**
         * Read only when lsp4j's JSON serializer writes the capabilities, as
         * `"inactiveRegionsCapabilities": {"inactiveRegions": true}`.
         */
        @Suppress("unused")
        val inactiveRegionsCapabilities = mapOf("inactiveRegions" to true)
    }

    /** clangd's `textDocument/inactiveRegions` notification. */
    class InactiveRegionsParams {
        /**
         * Filled by JSON deserialization, hence the mutable nullable fields.
         */
        var textDocument: TextDocumentIdentifier? = null
        var regions: List<Range>? = null
    }

    /**
     * Callbacks run on lsp4j's listener thread, concurrently with requests; this is why the shared
     * sets and maps are concurrent.
     */
    private inner class Client : LanguageClient {
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
            // With clangd a file is settled by its inactive regions instead; fileUri brings the
            // server's URI into the form documents and pending are keyed by.
            if (!sendsInactiveRegions) settle(fileUri(diagnostics.uri))
        }

        @JsonNotification("textDocument/inactiveRegions")
        fun inactiveRegions(params: InactiveRegionsParams) {
            // A notification without a document is ignored.
            val uri = fileUri(params.textDocument?.uri ?: return)
            regions[uri] = InactiveRegion(uri, params.regions.orEmpty())
            settle(uri)
        }

        /**
         * Accepts every progress token the server asks to create.
         */
        override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)

        override fun notifyProgress(params: ProgressParams) {
            // The token may be a string or a number; both become a string key.
            val token = params.token.get().toString()
            // Only begin and end change readiness; report messages and non-work-done values return
            // early.
            when (params.value.left) {
                is WorkDoneProgressBegin -> progress += token
                is WorkDoneProgressEnd -> progress -= token
                else -> return
            }
            readiness.value = Readiness(pending.isNotEmpty() || progress.isNotEmpty())
        }

        /**
         * Telemetry, messages and logs are dropped, and message requests are answered with no
         * chosen action.
         */
        override fun telemetryEvent(data: Any?) {}
        override fun showMessage(message: MessageParams) {}
        override fun showMessageRequest(request: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
            CompletableFuture.completedFuture(null)
        override fun logMessage(message: MessageParams) {}
    }

    companion object {
        /** The setting naming the server command (system property, else environment variable). */
        const val COMMAND_PROPERTY = "navigation.languageServer"
        const val COMMAND_VARIABLE = "NAVIGATION_LANGUAGE_SERVER"
        const val DEFAULT_COMMAND = "clangd-22"
        /**
         * The cap on files opened by openWorkspaceSources.
         */
        private const val MAX_OPENED = 200
        private val SOURCE_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++", "m", "mm", "h", "hh", "hpp", "hxx", "inl", "ipp")

        /**
         * The system property wins over the environment variable, then the default. The value is
         * trimmed and split on whitespace, so "clangd --background-index" becomes two arguments,
         * with no quoting.
         */
        fun command(): List<String> =
            (System.getProperty(COMMAND_PROPERTY) ?: System.getenv(COMMAND_VARIABLE) ?: DEFAULT_COMMAND)
                .trim().split(Regex("\\s+"))
    }
}
