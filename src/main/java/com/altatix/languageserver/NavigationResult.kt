package com.altatix.languageserver

import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTargetResponse
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Range
import java.net.URI
import java.nio.file.Path

/** A place a language server named: an lsp4j LocationLink without its origin range. */
data class NavigationTarget(val uri: String, val range: Range, val selectionRange: Range) {
    companion object {
        fun of(location: Location) = NavigationTarget(fileUri(location.uri), location.range, location.range)
        fun of(link: LocationLink) = NavigationTarget(fileUri(link.targetUri), link.targetRange, link.targetSelectionRange)
    }
}

/** A server's `file:` uri in the form the client keys documents by (Path.toUri: clangd's `c%2B%2B` is `c++`). */
fun fileUri(uri: String): String = runCatching { Path.of(URI(uri)).toUri().toString() }.getOrDefault(uri)

/** Turns a server's target into the client's (workspace-relative path, or a library source for outside files). */
fun interface TargetPaths {
    fun response(target: NavigationTarget): NavigationTargetResponse

    companion object {
        /** Paths as the server gave them, every target local. */
        val URI = TargetPaths { target ->
            val at = target.selectionRange
            NavigationTargetResponse(
                target.uri, at.start.line, at.start.character, at.end.line, at.end.character, false, target.uri,
            )
        }
    }
}

/** The targets of one language-server query; [paths] maps them for the client. */
data class NavigationResult(val targets: List<NavigationTarget>, val paths: TargetPaths = TargetPaths.URI) {
    fun flatten(): NavigationResponse =
        if (targets.isEmpty()) {
            NavigationResponse("empty", emptyList(), "The language server found nothing there.")
        } else {
            NavigationResponse("resolved", targets.map(paths::response))
        }
}

/** Whether the server is working (opened files being parsed, `$/progress` work running). */
data class Readiness(val busy: Boolean)

/** A language server's error answer, a request that timed out, or a server that is not running. */
class LanguageServerFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
