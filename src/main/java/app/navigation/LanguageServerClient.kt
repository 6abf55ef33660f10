package app.navigation

import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.NavigationTarget
import com.altatix.languageserver.Readiness
import kotlinx.coroutines.flow.Flow
import org.eclipse.lsp4j.Position

/**
 * The connection to one language server: one member per request, written once
 * (com.altatix.languageserver.LanguageServerConnection); the other spellings the code uses delegate to them.
 */
interface LanguageServerClient : ModuleIndex, LanguageServerHandle {
    suspend fun definition(document: NavigationDocument, position: Position): NavigationResult
    suspend fun declaration(document: NavigationDocument, position: Position): NavigationResult
    suspend fun implementations(document: NavigationDocument, position: Position): NavigationResult

    /** References without the declaration. */
    suspend fun references(document: NavigationDocument, position: Position): NavigationResult

    /** The call ([call]) or type hierarchy items at a place. */
    suspend fun prepareHierarchy(document: NavigationDocument, position: Position, call: Boolean): List<HierarchyContext>

    /** An item's neighbours: "super"/"sub" for types, "incoming"/"outgoing" for calls. */
    suspend fun hierarchyNeighbours(item: HierarchyContext, direction: String): List<HierarchyContext>

    /** The counterpart (header or source) uri the server knows, if any. */
    suspend fun switchSourceHeader(uri: String): String?

    /** A snapshot of the inactive regions the server reported so far (the flow completes). */
    fun inactiveRegions(): Flow<InactiveRegion>
    fun readinessFlow(): Flow<Readiness>
    fun capabilities(): Capabilities
    fun settings(): Settings

    /** Opens a document (didOpen; didChange when the open one's text differs). */
    suspend fun documentFor(uri: String, languageId: String, text: String): NavigationDocument

    /** The text of a document the client holds open. */
    suspend fun readText(uri: String): String?

    /** Closes a document (didClose). */
    suspend fun closeDocument(uri: String)

    /** The contents of a uri in one of the server's own [Capabilities.contentSchemes]. */
    suspend fun readContent(uri: String): String

    override fun languageClient(): LanguageServerClient = this

    suspend fun navigateAt(document: NavigationDocument, position: Position) = definition(document, position)
    suspend fun navigate(document: NavigationDocument, position: Position) = definition(document, position)
    suspend fun getDefinition(document: DocumentId, position: Position) = definition(document, position)
    suspend fun findAtPosition(document: NavigationDocument, position: Position?): NavigationResult =
        if (position == null) NavigationResult(emptyList()) else definition(document, position)

    /** An inspection also takes where the symbol is declared when the server knows no definition of it. */
    suspend fun findDefinition(document: DocumentId, position: Position, isInspectionRequest: Boolean = true): NavigationResult {
        val result = definition(document, position)
        return if (isInspectionRequest && result.targets.isEmpty()) declaration(document, position) else result
    }

    suspend fun findTargets(document: NavigationDocument, position: Position, isInspectionRequest: Boolean) =
        findDefinition(document, position, isInspectionRequest)

    /** On a declaration, Go to Definition lists its usages. */
    suspend fun findFallback(document: NavigationDocument, position: Position) = references(document, position)
    suspend fun findDeclaration(document: NavigationDocument, position: Position) = declaration(document, position)
    suspend fun getDeclaration(document: DocumentId, position: Position) = declaration(document, position)
    suspend fun getImplementations(document: DocumentId, position: Position) = implementations(document, position)
    suspend fun getUsages(document: DocumentId, position: Position) = references(document, position)
    suspend fun findReferences(document: DocumentId, position: Position): List<NavigationTarget> =
        references(document, position).targets

    /** The type hierarchy items at a place. */
    suspend fun typeHierarchyAt(document: NavigationDocument, position: Position) = prepareHierarchy(document, position, false)

    /** The call hierarchy items at a place. */
    suspend fun callHierarchyAt(document: NavigationDocument, position: Position) = prepareHierarchy(document, position, true)
}

typealias DocumentSource = LanguageServerClient

/** What the server answers beyond the basic requests. */
data class Capabilities(val typeHierarchy: Boolean, val declaration: Boolean, val contentSchemes: Set<String>)

/** [declaration]: Go to Definition on a declaration lists its usages. */
data class Settings(val declaration: Boolean = true)

/** The server of a module. */
interface ModuleIndex {
    fun languageClient(): LanguageServerClient
}
