package com.altatix.projectmodel.python.template

/**
 * One reference to a template, a static file or a URL name. [start] and [end] are UTF-8 byte
 * offsets of the string literal, quotes included; [end] is exclusive. [file] is relative to the
 * source root with `/`. [implicit] marks a template a class-based view renders by default.
 */
data class TemplateRef(
    val target: TemplateTarget,
    val value: String,
    val file: String,
    val start: Int,
    val end: Int,
    val kind: String,
    val implicit: Boolean = false,
    val container: String? = null,
) {
    /** Whether the UTF-8 byte [offset] is on the reference; a caret just after it counts too. */
    fun covers(offset: Int): Boolean = offset in start..end
}
