package app.navigation

/**
 * Paths into `values.yaml` as plain segments.
 */
object ValuesPaths {

    /**
     * An index segment, such as `[0]` or `[]`.
     */
    fun isIndex(segment: String): Boolean = segment.startsWith("[")

    /**
     * For example, [image, tag] gives "image.tag" and [ports, [0], name] gives "ports[0].name". An
     * index segment takes no dot before it.
     */
    fun toDotted(path: List<String>): String =
        path.joinToString("") { if (isIndex(it)) it else ".$it" }.removePrefix(".")

    /** Equal length, and every segment matches. */
    fun matchesPath(path: List<String>, pattern: List<String>): Boolean =
        path.size == pattern.size && matchesPrefix(path, pattern)

    /** As [matchesPath], over just the first [pattern]'s worth of [path]. */
    fun matchesPrefix(path: List<String>, pattern: List<String>): Boolean =
        path.size >= pattern.size &&
            pattern.indices.all { segmentMatches(path[it], pattern[it]) }

    /**
     * Two segments match when they are equal, or when either is `[]`,
     * which stands for any element of the list.
     */
    private fun segmentMatches(a: String, b: String): Boolean =
        a == b || a == "[]" || b == "[]"
}
