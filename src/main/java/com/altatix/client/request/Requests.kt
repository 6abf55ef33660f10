package com.altatix.client.request

/** A place in a file (0-based line, UTF-16 character); [text] is the file's text when the caller holds it. */
data class NavigationRequest(val file: String, val text: String?, val line: Int, val character: Int)

/** [kind] "type" or "call"; [direction] "super"/"sub" for types, "incoming"/"outgoing" for calls. */
data class HierarchyRequest(
    val file: String,
    val line: Int,
    val character: Int,
    val kind: String,
    val direction: String,
)

/** One more level of a hierarchy, from a `h<n>` [handle] a HierarchyResponse gave. */
data class HierarchyExpandRequest(val handle: String, val direction: String)

data class HeaderSourceRequest(val file: String)

data class InactiveRegionsRequest(val file: String)
