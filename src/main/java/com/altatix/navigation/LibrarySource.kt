package com.altatix.navigation

/**
 * One symbol to inspect as a dependency library.
 */
data class LibrarySource(
    /** Opaque handle of the library containing this symbol. */
    val id: String,
    val uri: String,
    val adapterId: String,
    val label: String,
    /** Owning project; empty when not known. */
    val project: String = "",
) {
    /**
     * PREFIX starts every synthetic path; with id "7" and label "Util", path is "lib:7/Util".
     */
    companion object {
        /** Prefix of a synthetic library path. */
        const val PREFIX = "lib:"
    }

    /**
     * Synthetic display path (`lib:<id>/<label>`).
     */
    val path: String
        get() = "$PREFIX$id/$label"

    /** Whether [uri] is a `file:` URI. */
    val isFile: Boolean
        get() = uri.startsWith("file:")
}
