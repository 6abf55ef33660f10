package app.navigation

import com.altatix.sourceparser.Language

/** A language by file name, among the languages a server lists. */
internal object LanguageFallback {
    fun resolve(name: String, languages: List<Language>): Language? =
        Language.from(name) { "" }?.takeIf { it in languages }
}
