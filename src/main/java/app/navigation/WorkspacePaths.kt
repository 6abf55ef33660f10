package app.navigation

import com.altatix.client.response.NavigationTargetResponse
import com.altatix.languageserver.NavigationTarget
import com.altatix.languageserver.TargetPaths
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * The project's files as the language server names them: workspace-relative paths for the client, `file:`
 * uris for the server, and library sources (`lib:<id>/<label>`) for the files outside the workspace.
 */
class WorkspacePaths(val root: Path, val library: LibrarySourceNavigator) : TargetPaths {

    /** The uri of a workspace file (relative, or absolute inside the workspace) or of a `lib:` path. */
    fun uriOf(file: String): String {
        library.findSourceByUri(file)?.let { return it.uri }
        val path = root.resolve(file).normalize()
        if (!path.startsWith(root)) throw CodedException(400, "$file is outside the workspace.")
        if (!Files.isRegularFile(path)) throw CodedException(404, "$file is not a file of the workspace.")
        return path.toUri().toString()
    }

    /** The workspace-relative path of a `file:` uri, or null outside the workspace. */
    fun relativeOf(uri: String): String? {
        val path = runCatching { Path.of(URI(uri)).normalize() }.getOrNull() ?: return null
        return if (path.startsWith(root)) root.relativize(path).toString().replace('\\', '/') else null
    }

    /** The text of a workspace file, a `lib:` path or a `file:` uri; null when it cannot be read. */
    fun read(file: String): String? {
        val path = when {
            file.startsWith("file:") -> runCatching { Path.of(URI(file)) }.getOrNull()
            else -> library.findSourceByUri(file)?.let { source -> runCatching { Path.of(URI(source.uri)) }.getOrNull() }
                ?: root.resolve(file).normalize().takeIf { it.startsWith(root) }
        } ?: return null
        return runCatching { Files.readString(path) }.getOrNull()
    }

    override fun response(target: NavigationTarget): NavigationTargetResponse {
        val at = target.selectionRange
        val relative = relativeOf(target.uri)
        // A target outside the workspace (a system header) is registered as a library source.
        val (path, label) = relative?.let { it to it }
            ?: library.getOrCreateSource(target.uri, ADAPTER, root.fileName?.toString().orEmpty()).let { it.path to it.label }
        return NavigationTargetResponse(
            path, at.start.line, at.start.character, at.end.line, at.end.character, relative == null, label,
        )
    }

    companion object {
        /** The adapter id library sources carry. */
        const val ADAPTER = "clangd"
    }
}
