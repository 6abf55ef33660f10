package app.navigation

/**
 * Finds the identifier under a line and column of a text, and the first whole-word occurrence
 * of a word in a text.
 */
internal object WordFinder {
    fun wordAt(text: String, line: Int, column: Int): String? {
        if (line < 0 || column < 0) return null
        // The '\r' of CRLF lines is dropped so columns match LF text.
        val lineText = text.split('\n').getOrNull(line)?.removeSuffix("\r") ?: return null
        // A column past the end of the line names no word.
        if (column > lineText.length) return null

        // Scans both ways from the column, so a caret just past the last character still finds the
        // word before it.
        var start = column
        while (start > 0 && lineText[start - 1].isWordCharacter()) start--
        var end = column
        while (end < lineText.length && lineText[end].isWordCharacter()) end++
        return lineText.substring(start, end).ifEmpty { null }
    }

    fun indexOfWord(text: String, word: String): Int? {
        if (word.isEmpty()) return null
        var from = 0
        while (true) {
            val found = text.indexOf(word, from)
            if (found < 0) return null
            // getOrNull gives null before the start and after the end, which counts as a boundary.
            val hasLeftBoundary = !text.getOrNull(found - 1).isWordCharacter()
            val hasRightBoundary = !text.getOrNull(found + word.length).isWordCharacter()
            if (hasLeftBoundary && hasRightBoundary) return found
            // One past the match, so a hit inside a longer word does not hide a later whole-word
            // hit.
            from = found + 1
        }
    }

    private fun Char?.isWordCharacter(): Boolean = this != null && (isLetterOrDigit() || this == '_')
}
