package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.helm.ValuesEntry
import com.altatix.sourceparser.Language
import java.nio.file.Path

/**
 * Indexed view of a parsed Helm values YAML file: every key/value pair with its dotted
 * path and the key/value spans in the source text.
 */
public class ValuesIndex internal constructor(
    public val path: Path,
    public val document: SpanLocator,
    public val entries: List<ValuesEntry>,
) {
    /** First entry whose path matches [path], or null when no such key exists. */
    public fun findByPath(path: List<String>): ValuesEntry? = entries.firstOrNull { ValuesPaths.matchesPath(it.path, path) }

    /** Entry matching the longest proper prefix of [path]; null if no prefix matches. */
    public fun findByPathPrefix(path: List<String>): ValuesEntry? {
        // Starts at size - 1, so the full path is never tried and paths of fewer than two segments
        // return null. For [a, b, c] it tries [a, b], then [a].
        for (len in path.size - 1 downTo 1) {
            val prefix = path.take(len)
            val match = entries.firstOrNull { ValuesPaths.matchesPath(it.path, prefix) }
            if (match != null) return match
        }
        return null
    }

    /** Entry with the smallest key span containing [offset]; null if no entry includes it. */
    public fun findByKeyOffset(offset: Int): ValuesEntry? =
        entries
            .filter { it.key.contains(offset) }
            .minByOrNull { it.key.end - it.key.start }

    /** Entry with the smallest value span containing [offset]; null if no entry includes it. */
    public fun findByValueOffset(offset: Int): ValuesEntry? =
        entries
            .filter { it.valueSpan?.contains(offset) == true }
            .minByOrNull { it.valueSpan!!.end - it.valueSpan.start }

    public companion object Loader {
        private val languageId: String = Language.YAML.id

        public fun load(
            path: Path,
            text: String,
        ): ValuesIndex {
            val document = SpanLocator(text)
            // Unparseable text yields an index with no entries instead of failing.
            val tree = SnippetUtils.tryParse(languageId, text) ?: return ValuesIndex(path, document, emptyList())
            val entries = mutableListOf<ValuesEntry>()
            collectEntries(tree, tree.root(), emptyList(), entries)
            return ValuesIndex(path, document, entries)
        }

        private fun collectEntries(
            tree: SyntaxTree,
            node: SyntaxNode,
            parentPath: List<String>,
            sink: MutableList<ValuesEntry>,
        ) {
            when (node.type()) {
                "block_mapping_pair", "flow_pair" -> {
                    // A pair without a key is skipped together with everything under its value.
                    val key = node.child("key") ?: return
                    val name = SnippetUtils.unquote(tree.text(key).trim())
                    val value = node.child("value")
                    val childPath = parentPath + name
                    sink += ValuesEntry(
                        path = childPath,
                        key = Span.fromNode(key),
                        valueSpan = value?.let(Span::fromNode),
                        value = describeValue(tree, value),
                    )
                    // Recursing with the extended path gives nested keys their full path, e.g.
                    // image.tag under image.
                    if (value != null) collectEntries(tree, value, parentPath + name, sink)
                }
                "block_sequence" ->
                    node.children().filter { it.type() == "block_sequence_item" }
                        .forEachIndexed { i, item ->
                            item.children().forEach { child ->
                                collectEntries(tree, child, parentPath + "[$i]", sink)
                            }
                        }
                "flow_sequence" ->
                    node.children().filter { it.isNamed && !it.isMissing }
                        .forEachIndexed { i, item ->
                            collectEntries(tree, item, parentPath + "[$i]", sink)
                        }
                else ->
                    for (child in node.children()) {
                        // Other node types add no path segment, so wrapper nodes pass the parent
                        // path through.
                        collectEntries(tree, child, parentPath, sink)
                    }
            }
        }

        /**
         * One-line summary of [valueNode]. The first sequence or mapping found under it is
         * described by shape (item count or key names) when no pair lies between it and
         * [valueNode]; anything else is summarized from its unquoted text via [SnippetUtils.summarize],
         * so chart, dependency and alias names compare without their YAML quotes.
         */
        private fun describeValue(
            tree: SyntaxTree,
            valueNode: SyntaxNode?,
        ): String {
            if (valueNode == null) return "null"
            val collection =
                valueNode.walk().firstOrNull { it.type() in setOf("block_mapping", "flow_mapping", "block_sequence", "flow_sequence") }
            // Shape is used only when the collection is the value itself. A mapping or sequence
            // reached through another pair belongs to a nested key and falls back to text.
            val useShape =
                collection != null &&
                    collection.parents().takeWhile { it != valueNode }.none { it.type().endsWith("_pair") }
            return when (collection?.takeIf { useShape }?.type()) {
                "block_sequence", "flow_sequence" -> {
                    val items = collection!!.children().count { it.isNamed && !it.isMissing }
                    "[$items ${if (items == 1) "item" else "items"}]"
                }
                "block_mapping", "flow_mapping" -> {
                    val keys =
                        collection!!.children()
                            .filter { it.type().endsWith("_pair") }
                            .mapNotNull { it.child("key")?.let(tree::text) }
                    "{ ${keys.joinToString(", ")} }"
                }
                else -> SnippetUtils.summarize(SnippetUtils.unquote(tree.text(valueNode).trim()))
            }
        }
    }
}
