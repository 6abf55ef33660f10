package com.altatix.client.response

/** [status] "resolved" when [targets] holds something, else "empty". */
data class NavigationResponse(
    val status: String,
    val targets: List<NavigationTargetResponse>,
    val message: String? = null,
)

/**
 * A target (0-based lines and characters). [path] is workspace-relative, or `lib:<id>/<label>` when [external];
 * [label] is the file's display path.
 */
data class NavigationTargetResponse(
    val path: String,
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val external: Boolean,
    val label: String,
)

/** One usage row: where, its kind and enclosing symbol, its line ([token]) and the lines around it. */
data class SymbolUseResponse(
    val path: String,
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val external: Boolean,
    val label: String,
    val kind: String,
    val containingSymbol: String?,
    val test: Boolean,
    val token: String,
    val tag: String,
    val declarationSnippet: String?,
    val usageSnippet: String?,
)

data class UsagesResponse(val usages: List<SymbolUseResponse>, val message: String? = null)

data class FileTextResponse(val path: String, val text: String, val language: String?)

/** One node of a hierarchy; [handle] expands it (`expand HANDLE DIRECTION`). */
data class HierarchyItemResponse(
    val name: String,
    val kind: String,
    val detail: String?,
    val target: NavigationTargetResponse,
    val handle: String,
)

/** [root] the item at the place asked about (null when there is none), [items] its neighbours in [direction]. */
data class HierarchyResponse(
    val root: HierarchyItemResponse?,
    val direction: String,
    val items: List<HierarchyItemResponse>,
    val message: String? = null,
)

/** [path] the counterpart file (header for a source, source for a header), workspace-relative. */
data class HeaderSourceResponse(val path: String?, val message: String? = null)

/** A region the preprocessor skips (0-based lines). */
data class RegionResponse(val line: Int, val character: Int, val endLine: Int, val endCharacter: Int)

data class InactiveRegionsResponse(val regions: List<RegionResponse>, val message: String? = null)
