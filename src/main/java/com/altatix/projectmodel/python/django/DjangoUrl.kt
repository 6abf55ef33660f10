package com.altatix.projectmodel.python.django

import com.altatix.projectmodel.python.PyDef

/**
 * One URL pattern: [line] is 1-based, [path] the whole route with the prefixes of the include()s
 * that reach it, [qualifiedName] `ns:name` with the instance namespaces (empty when unnamed).
 * [names] also holds the name through application namespaces; [base] is the folder of the
 * project whose root URLconf reaches the pattern.
 */
data class DjangoUrl(
    val file: String,
    val line: Int,
    val path: String,
    val qualifiedName: String,
    val view: DjangoView?,
    val names: Set<String>,
    val base: String,
)

/** A pattern's view: the expression as written, and the def or class it names when found. */
data class DjangoView(val reference: String, val definition: PyDef?)

/** A root URLconf: its dotted module, and its file when the project holds it. */
data class UrlConf(val module: String, val file: String?)
