package app.navigation

import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.sourceparser.Language
import kotlinx.coroutines.CoroutineScope

internal class SymbolsFetcher(
    private val language: Language,
    private val path: String,
    private val response: FileTextResponse,
) {
    suspend fun fetchSymbols(scope: CoroutineScope): List<SymbolResponse> {
        // HTML files also need "javascript" to be available, so parsing is skipped if either
        // language is unavailable.
        val supportedLanguages = if (language == Language.HTML) {
            listOf(language.id, "javascript")
        } else {
            listOf(language.id)
        }
        // Any language reported back by the filter means no symbols are parsed.
        if (ValueFilter.unavailableLanguages(supportedLanguages).isNotEmpty()) {
            return emptyList()
        }

        // Any failure while parsing or mapping gives an empty list instead of throwing.
        return runCatching {
            val rawSymbols = SymbolParser.parse(path, language, response.text).symbols
            // Each symbol takes its path from the response, not from the parser.
            rawSymbols.map { symbol ->
                SymbolResponse(
                    id = symbol.id,
                    name = symbol.name,
                    owner = symbol.owner,
                    kind = symbol.kind,
                    language = symbol.language,
                    path = response.path,
                    startLine = symbol.startLine,
                    endLine = symbol.endLine,
                    callable = symbol.callable,
                    signature = symbol.signature,
                )
            }
        }.getOrDefault(emptyList())
    }
}
