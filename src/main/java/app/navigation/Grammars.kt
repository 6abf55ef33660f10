package app.navigation

/** Tells which language ids have no grammar to parse them. */
object Grammars {
    fun unavailableLanguages(ids: List<String>): List<String> = ids.filter { it !in GrammarParser.languageIds }
}
