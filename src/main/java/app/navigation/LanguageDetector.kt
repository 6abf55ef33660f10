/*
 * Resolves the language of a library source by passing its label, the path and the workspace
 * handle to LanguageResolver, which may return null.
 */
package app.navigation

import com.altatix.navigation.LibrarySource
import com.altatix.sourceparser.Language
import kotlinx.coroutines.CoroutineScope

internal class LanguageDetector(
    private val source: LibrarySource,
    private val path: String,
    private val workspace: LanguageServerHandle,
) {
    suspend fun detectLanguage(scope: CoroutineScope): Language? = LanguageResolver.resolveLanguage(
        source.label,
        path,
        workspace,
    )
}
