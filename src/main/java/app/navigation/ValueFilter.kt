package app.navigation

/** Tells which language ids have no grammar to parse them. */
object ValueFilter {
    fun findInvalid(ids: List<String>): List<String> = ids.filter { it !in PatternParser.languageIds }
    fun unavailableLanguages(ids: List<String>): List<String> = findInvalid(ids)
}
