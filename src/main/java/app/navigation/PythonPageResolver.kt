package app.navigation

import com.altatix.client.response.PythonPagePlaceResponse
import com.altatix.client.response.PythonPageResponse
import com.altatix.projectmodel.python.FileIndex
import com.altatix.projectmodel.python.page.PagePlace
import com.altatix.projectmodel.python.page.PythonPages
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Answers "what is this page?" for an opened editor tab, from the folder the server holds. */
internal class PythonPageResolver(
    private val rootProvider: () -> Path?,
) : PythonPageClient {
    /**
     * 409 without an open folder, 400 for a path outside it, 404 when the file is no page.
     */
    override suspend fun getPythonPage(file: String, line: Int): PythonPageResponse {
        val root = rootProvider() ?: throw CodedException(409, "Open a folder first.")
        val relative = file.trimStart('/')
        // normalize() folds "..", so the startsWith check rejects paths that climb out of the
        // root; the root itself is no file.
        val resolved = if (relative.isEmpty()) null else root.resolve(relative).normalize()
        if (resolved == null || !resolved.startsWith(root) || resolved == root) {
            throw CodedException(400, "That file is not in the open folder.")
        }
        // The walk and reads block; runInterruptible runs them on the IO dispatcher and interrupts
        // the thread on cancellation.
        // The page is looked up by the normalized path, so "./" and ".." segments name the same file.
        val normalized = root.relativize(resolved).toString().replace('\\', '/')
        return runInterruptible(Dispatchers.IO) { buildPage(root, normalized, line) }
    }

    private fun buildPage(root: Path, file: String, line: Int): PythonPageResponse {
        // Only a read of the root path itself returns the empty inline content.
        val scanner = ProjectScanner(root, inlineFile = root, inlineContent = "")
        // Backslashes become '/' so Windows paths match the slash-separated file argument.
        val files = scanner.filterFiles { true }.map { root.relativize(it).toString().replace('\\', '/') }
        val page = PythonPages(FileIndex(files) { scanner.readText(root.resolve(it)) })
            .pageAt(file, line.coerceAtLeast(1))
            ?: throw CodedException(404, "This is no template, URL pattern or view of a Python web app.")
        return PythonPageResponse(
            subject = page.subject,
            routes = page.routes.map { it.toResponse() },
            views = page.views.map { it.toResponse() },
            templates = page.templates.map { it.toResponse() },
            models = page.models.map { it.toResponse() },
            notes = page.notes,
        )
    }

    private fun PagePlace.toResponse() = PythonPagePlaceResponse(
        label = label,
        file = file,
        line = line,
        detail = detail,
    )
}
