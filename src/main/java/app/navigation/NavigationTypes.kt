package app.navigation

import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.languageserver.NavigationTarget
import com.altatix.languageserver.fileUri
import com.altatix.sourceparser.Language
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TypeHierarchyItem
import kotlin.time.Duration.Companion.milliseconds

/** A document open in the language server (a VersionedTextDocumentIdentifier). */
data class NavigationDocument(private val uri: String, val languageId: String, val version: Int) {
    fun uri(): String = uri
}

typealias DocumentId = NavigationDocument

typealias Response = NavigationResponse

/** One request's server, document and place; [request] gives the file and its text. */
class RequestContext(
    val targetLocator: LanguageServerClient,
    val documentUri: String,
    val position: Position,
    val request: NavigationRequest,
    private val text: String,
) {
    /** Opens the request's document (or finds it open) and passes it on once the server took it up. */
    suspend fun <T> withDocument(block: suspend (DocumentId) -> T): T = coroutineScope {
        val document = targetLocator.documentFor(documentUri, languageIdOf(request.file), text)
        // A server that starts work on the document says so at once; a short wait lets the query wait for it.
        ReadinessWithTimeout(OPEN_WAIT, this@RequestContext).awaitBusyWithTimeout(this)
        block(document)
    }

    private companion object {
        val OPEN_WAIT = 150.milliseconds
    }
}

/** The LSP language id of a file name ("cpp", "c", "java"…), "plaintext" for others. */
fun languageIdOf(fileName: String): String = Language.from(fileName) { "" }?.lspIds?.first() ?: "plaintext"

/** The file name a file's language goes by: a file the C/C++ server names without an extension (a standard header) takes [requesting]'s. */
fun languageFileOf(fileName: String, requesting: String): String = if ('.' in fileName.substringAfterLast('/')) fileName else requesting

/** One language server as a workspace runs it. */
interface LanguageServerHandle {
    fun languageIds(): List<String>
    fun languageName(): String

    /** A server-specific reader of library contents, if the server has one. */
    fun reader(): (suspend (DocumentSource, String) -> String?)?
}

/** A resolved hierarchy node: a type or a call hierarchy item. */
data class HierarchyContext(val type: TypeHierarchyItem? = null, val call: CallHierarchyItem? = null) {
    val name: String get() = type?.name ?: call!!.name
    val kind: String get() = (type?.kind ?: call!!.kind).name.lowercase()
    val detail: String? get() = type?.detail ?: call?.detail
    val uri: String get() = fileUri(type?.uri ?: call!!.uri)
    val target: NavigationTarget
        get() = NavigationTarget(uri, type?.range ?: call!!.range, type?.selectionRange ?: call!!.selectionRange)
}

/** The ranges the preprocessor skips in a document (clangd `textDocument/inactiveRegions`). */
data class InactiveRegion(val uri: String, val ranges: List<Range>)

/** The server-side twin of NavigationApi. */
interface NavigationHandler {
    fun handleFindUsage(request: NavigationRequest): Response
    fun handleGotoDefinition(request: NavigationRequest): Response
    fun handleGotoDeclaration(request: NavigationRequest): Response
    fun handleGotoImplementations(request: NavigationRequest): Response
    fun handleTypeHierarchy(request: HierarchyRequest): HierarchyResponse
}

/** Marks a handler whose queries wait until the server is ready (NavigationService.whenReady). */
interface WithDeliberation

object IoDispatchers {
    fun io(): CoroutineDispatcher = Dispatchers.IO
    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO
}
