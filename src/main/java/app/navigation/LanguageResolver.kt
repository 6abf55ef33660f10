package app.navigation

import com.altatix.sourceparser.Language

/**
 * Resolves the [Language] from a `languageId`, falling back to the file name
 * and then to the languages listed by the handle.
 */
internal object LanguageResolver {
  fun resolveLanguage(languageId: String, name: String, handle: LanguageServerHandle?): Language? {
    // A match on languageId wins. Otherwise the ids the handle reports, or none if it is null,
    // feed the file-name fallback.
    Language.fromLanguageId(languageId) { name }?.let { return it }

    val serverIds = handle?.languageIds() ?: emptyList()
    val serverLanguages = serverIds.mapNotNull { Language.fromId(it) }
    return LanguageFallback.resolve(name, serverLanguages)
  }
}
