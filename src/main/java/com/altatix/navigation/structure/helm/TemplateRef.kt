package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

/**
 * A dotted reference read out of a template.
 *
 * [dot] is the context path that comes before the parts; without it there is no [path].
 */
data class TemplateRef(
    val parts: List<TemplatePart>,
    val dot: List<String>?,
    val container: String?,
) {
    /**
     * This covers the first part through the last; parts must be non-empty, or first() throws.
     */
    val span: Span get() = Span(parts.first().span.start, parts.last().span.end)

    /** The path walked from the context root when only the parts up to [end] are counted. */
    fun path(end: Int = parts.lastIndex): List<String>? = dot?.plus(parts.take(end + 1).map { it.text })
}
