package app.navigation

/**
 * The handful of string-shaping steps the providers share.
 */
object SnippetUtils {

    /**
     * Parses [text] with the grammar of [languageId], or returns null if
     * [Grammars.unavailableLanguages] rejects it or the [GrammarParser] cannot parse it.
     */
    fun tryParse(languageId: String, text: String): SyntaxTree? {
        if (Grammars.unavailableLanguages(listOf(languageId)).isNotEmpty()) return null
        // Any exception thrown while parsing also yields null.
        return runCatching { GrammarParser.parse(languageId, text) }
            .getOrNull()
    }

    /**
     * Strips one layer of matching quotes (`"`, `'` or a backtick).
     */
    fun unquote(text: String): String {
        val q = text.firstOrNull() ?: return text
        // The length check keeps a lone quote character unchanged instead of emptying it.
        return if (text.length >= 2 && text.last() == q && q in "\"'`") {
            text.substring(1, text.length - 1)
        } else {
            text
        }
    }

    /** First line of the trimmed text, followed by an ellipsis if more lines follow. */
    fun summarize(text: String): String {
        val lines = text.trim().lines()
        // Blank text yields "", since lines() of "" is [""].
        return if (lines.size > 1) lines.first().trimEnd() + " …" else lines.firstOrNull().orEmpty()
    }
}
