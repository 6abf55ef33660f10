package app.navigation

import java.net.URI

/** Turns source locations into the path an editor should show a reader. */
internal object SourcePaths {
    /** A `jar:` URL shows the jar's file name and the entry path inside it. */
    fun toDisplayPath(uri: String): String {
        val raw = when {
            uri.startsWith("jar:") -> {
                val (jar, entry) = splitJarUrl(uri)
                "${jar.substringAfterLast('/')}/$entry"
            }

            // `jdt://contents/<jar>/<pkg>/<Class>.class?…`: show the class path, not the URI.
            uri.startsWith("jdt:") -> uri.removePrefix("jdt://").substringBefore('?').removePrefix("contents/")

            else -> fileUriToPath(uri)?.let(::stripDependencyRoot) ?: uri.substringAfter("://").substringBefore('?')
        }.trim('/').replace(Regex("[\\u0000-\\u001f]"), "")
        // Input that strips to nothing, such as "///", still gets a label.
        return raw.ifEmpty { "source" }
    }

    /**
     * Keeps the part of a dependency path below its package-manager or toolchain root and drops
     * the root itself. A path with no recognised root just keeps its last three segments.
     */
    private fun stripDependencyRoot(path: String): String? {
        // Where several markers occur, the one whose last occurrence sits deepest wins, so a
        // package nested in another's node_modules shows from the innermost root.
        val match = dependencyMarkers
            .filter { (marker, _) -> marker in path }
            .maxByOrNull { (marker, _) -> path.lastIndexOf(marker) }
            ?: return path.split('/').takeLast(3).joinToString("/")
        val (marker, trim) = match
        // Taken from the last occurrence of the marker.
        val index = path.lastIndexOf(marker)
        val after = path.substring(index + marker.length)
        // The marker ends mid-name: "/lib/python3.11/os.py" leaves ".11/os.py", shown as "os.py".
        return if (marker == "/lib/python3") {
            // Drops the rest of the version directory name.
            after.substringAfter('/')
        } else {
            // Cargo drops one more segment: ".../registry/src/reg/serde-1.0/src/lib.rs" becomes
            // "serde-1.0/src/lib.rs".
            after.split('/').drop(trim).joinToString("/")
        }
    }

    // Dependency roots and how many path segments after each are dropped as well.
    private val dependencyMarkers = listOf(
        "/node_modules/" to 0, // npm/bun: <pkg dir>/<file>
        "/site-packages/" to 0, // pip
        "/dist-packages/" to 0, // Debian python3
        "/typeshed/stdlib/" to 0, // Python std stubs
        "/typeshed-fallback/stdlib/" to 0,
        "/pkg/mod/" to 0, // go: <module>@<ver>/<file>
        "/registry/src/" to 1, // cargo: <registry>/<crate>-<ver>/<file>
        "/git/checkouts/" to 0, // cargo git dependencies
        "/rustlib/src/rust/library/" to 0, // Rust std sources
        "/libexec/src/" to 0,
        "/lib/python3" to 0, // CPython standard library
    )

    /** `jar:<jar-url>!/<entry>` → the jar url and the entry path, split at the `!/` separator. */
    fun splitJarUrl(url: String): Pair<String, String> {
        val body = url.removePrefix("jar:")
        return body.substringBefore("!/").removePrefix("file:").replace(Regex("^//"), "").uriPath() to
            body.substringAfter("!/", "").uriPath()
    }

    /** Decodes a path's escapes; anything that does not parse as a plain path comes back unchanged. */
    private fun String.uriPath(): String {
        val absolute = startsWith("/")
        // A relative path gets a leading '/' so it parses as a path and not as an authority.
        val parsed = runCatching { URI("x://${if (absolute) this else "/$this"}") }.getOrNull()
            ?: return this
        // A '?' or '#' would cut the text short, so such text comes back as written.
        if (parsed.rawFragment != null || parsed.rawQuery != null || parsed.rawAuthority != null) return this
        val path = parsed.path ?: return this
        return if (absolute) path else path.removePrefix("/")
    }

    /**
     * Non-file URIs give null, as do unparsable or opaque ones.
     */
    fun fileUriToPath(uri: String): String? =
        if (uri.startsWith("file:")) runCatching { URI(uri).path }.getOrNull() else null
}
