package com.altatix.navigation.structure.yaml

import app.navigation.SnippetUtils
import app.navigation.SpanLocator
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureHit
import com.altatix.sourceparser.Language
import java.nio.file.Path

/**
 * A YAML document parsed into an anchor/alias-aware plain tree.
 *
 * Every leaf carries its own exact source [Span] and its post-unquote value via
 * [SnippetUtils.unquote]. When the text cannot be parsed, [Parser.parse] returns an empty list.
 *
 * Tree shape:
 * - [MappingNode]   — order-preserving `key: value` entries (block & flow mappings).
 * - [SequenceNode]  — order-preserving list items (block `-` items & flow `[...]`).
 * - [ScalarNode]    — a leaf with its exact value span.
 * - [AliasNode]     — a `*name` reference; resolves through [YamlDoc.resolve].
 */
class YamlDoc(
    val path: Path,
    val locator: SpanLocator,
    private val root: Node?,
    /** Every `&anchor` declared in the document, in source order. */
    val anchors: List<Anchor>,
    /** Every `*alias` reference, in source order. */
    val aliases: List<Alias>,
) {

    /** The root node's mapping form, or null when the document root is not a mapping. */
    val mappingRoot: MappingNode? get() = root as? MappingNode

    /**
     * Returns the first node, depth-first from the root, that declares the `&anchor` named
     * [name], or null.
     *
     * @see findNode
     */
    fun find(name: String): Node? = root?.let { findNode(it, name) }

    /**
     * Unwrap an [AliasNode] to the node declaring its anchor; any other node (or null) is
     * returned unchanged.
     */
    fun resolve(node: Node?): Node? = when (node) {
        is AliasNode -> find(node.name)
        else -> node
    }

    /**
     * Flat `(key path, entry)` view of every mapping entry, depth-first in document order.
     * Entries inside sequence items keep the key path of the enclosing entry.
     */
    fun flatEntries(): List<Pair<List<String>, Entry>> {
        val sink = ArrayList<Pair<List<String>, Entry>>()
        root?.let {
            collectEntries(sink, it, emptyList())
        }
        return sink
    }

    /** Recursive worker for [find]: a node carrying the wanted `&anchor`, found at or beneath [node]. */
    private fun findNode(node: Node, name: String): Node? {
        // A node's own anchor is checked before its children, so the search is pre-order and the
        // outermost match wins.
        if (node.anchor == name) return node
        // This `when` covers every sealed Node subtype with no else branch, so a new subtype must
        // be handled here.
        return when (node) {
            is MappingNode -> node.entries.firstNotNullOfOrNull { findNode(it.value ?: return@firstNotNullOfOrNull null, name) }
            is SequenceNode -> node.items.firstNotNullOfOrNull { findNode(it, name) }
            is ScalarNode, is AliasNode -> null
        }
    }

    /** Recursive worker for [flatEntries]; [path] is the key path of [node]'s parent entry. */
    private fun collectEntries(sink: ArrayList<Pair<List<String>, Entry>>, node: Node, path: List<String>) {
        // Aliases are not followed, so entries under an anchor appear only at the anchor's own
        // path.
        when (node) {
            is MappingNode -> node.entries.forEach { entry ->
                val entryPath = path + entry.key
                // The entry is added before its value is walked, so a parent path comes before its
                // children. For example, `a: {b: 1}` yields [a] and then [a, b].
                sink.add(entryPath to entry)
                entry.value?.let { collectEntries(sink, it, entryPath) }
            }
            is SequenceNode -> node.items.forEach { collectEntries(sink, it, path) }
            is ScalarNode, is AliasNode -> Unit
        }
    }

    /** A plain-tree YAML node. [anchor] is the `&name` declared on this node, if any. */
    sealed class Node {
        abstract val anchor: String?
    }

    /**
     * A `key: value` mapping. [span] covers the whole mapping; entries are in source order.
     * Lookups return nullable results rather than throwing.
     */
    class MappingNode(
        private val span: Span,
        override val anchor: String?,
        val entries: List<Entry>,
    ) : Node() {
        /** The entry with the given key, or null. First match wins. */
        fun entry(key: String): Entry? = entries.firstOrNull { it.key == key }

        /** The value node for [key], or null. */
        fun valueOf(key: String): Node? = entry(key)?.value

        /** Scalar text for [key], or null if absent or not a scalar. */
        fun scalarText(key: String): String? = (valueOf(key) as? ScalarNode)?.value

        /** Mapping value for [key], or null. */
        fun mappingAt(key: String): MappingNode? = valueOf(key) as? MappingNode

        /** Sequence value for [key], or null. */
        fun sequenceAt(key: String): SequenceNode? = valueOf(key) as? SequenceNode

        /**
         * Walk a key [path] (e.g. `["collector","config","exporters","otlp","endpoint"]`).
         * Returns the [Entry] of the final segment, or null at the first missing/non-mapping hop.
         */
        fun entryAt(path: List<String>): Entry? {
            // An empty path gives null, not this mapping.
            if (path.isEmpty()) return null
            var node: MappingNode = this
            // Each intermediate hop must be a MappingNode. An AliasNode at a hop ends the walk
            // with null, because aliases are not resolved here.
            for (i in 0 until path.size - 1) node = node.mappingAt(path[i]) ?: return null
            return node.entry(path.last())
        }
    }

    /**
     * A single `key: value` pair. [value] is null for a bare `key:` with no value (distinct from
     * a key that is absent). [span] is the whole `key: value` pair; [keySpan] the key alone.
     */
    data class Entry(val key: String, val keySpan: Span, val value: Node?, val span: Span)

    /** A list of items. [span] covers the sequence; [items] are in source order. */
    class SequenceNode(
        private val span: Span,
        override val anchor: String?,
        val items: List<Node>,
    ) : Node()

    /**
     * A scalar leaf. [value] is the post-unquote text a path matches against; [span] is its exact
     * location (the inner content range for quoted scalars). [fullSpan] is the node's span
     * including quotes/block syntax; [raw] is the source text within [span].
     */
    class ScalarNode(
        val span: Span,
        override val anchor: String?,
        val value: String,
        private val fullSpan: Span,
        val raw: String,
    ) : Node()

    /** A `*name` alias reference; [name] is the alias name without the `*`. */
    class AliasNode(
        private val span: Span,
        override val anchor: String?,
        val name: String,
    ) : Node()

    /** An `&name` anchor declaration; [span] covers the name node. */
    data class Anchor(val name: String, val span: Span)

    /** A `*name` alias reference; [span] covers the name node. */
    data class Alias(val name: String, val span: Span)

    /**
     * The companion is named Parser, so both `YamlDoc.parse` and `YamlDoc.Parser.parse` reach
     * these members.
     */
    companion object Parser {
        /** True when [fileName] ends with `.yml` or `.yaml`, ignoring case. */
        fun isYamlFile(fileName: String): Boolean =
            fileName.lowercase().let { it.endsWith(".yml") || it.endsWith(".yaml") }

        /** Node kinds that hold a node's content. */
        private val CONTENT_KINDS = setOf(
            "block_mapping", "flow_mapping", "block_sequence", "flow_sequence",
            "plain_scalar", "double_quote_scalar", "single_quote_scalar", "block_scalar", "alias",
        )

        /** Scalar node kinds that carry their value inline as a single leaf. */
        private val SCALAR_KINDS = setOf(
            "plain_scalar", "double_quote_scalar", "single_quote_scalar", "block_scalar",
        )

        /**
         * Parse [text] into zero or more documents (`---`-separated, when present). Returns an
         * empty list when the text cannot be parsed.
         */
        fun parse(path: Path, text: String): List<YamlDoc> {
            // One locator over the whole text is shared by every document, so spans are absolute
            // offsets in the file.
            val locator = SpanLocator(text)
            val tree = SnippetUtils.tryParse(Language.YAML.id, text) ?: return emptyList()
            // Each document gets its own anchor and alias lists, so anchors never resolve across a
            // `---` boundary.
            return tree.root().children().filter { it.kind == "document" }.map { doc ->
                val anchors = mutableListOf<Anchor>()
                val aliases = mutableListOf<Alias>()
                // A document with no block_node or flow_node child gets a null root.
                val blockNode = doc.children().firstOrNull {
                    it.kind == "block_node" || it.kind == "flow_node"
                }
                val root = blockNode?.let { buildNode(tree, it, anchors, aliases) }
                YamlDoc(path, locator, root, anchors, aliases)
            }
        }

        /**
         * Route a caret [offset] to anchor/alias hits: returns the result (possibly empty), or
         * `null` when the caret is not on an anchor or alias.
         *
         * - Caret ON an `*alias` → its single `&anchor` declaration ([emptyList] when unresolved).
         * - Caret ON an `&anchor` → every `*alias` reference with that name, declaration excluded.
         */
        fun anchorOrAliasHits(
            docs: List<YamlDoc>,
            offset: Int,
        ): List<StructureHit>? {
            for (doc in docs) {
                // Within a document, alias hits are checked before anchor hits. The first document
                // that has something under the caret decides the result.
                doc.aliases.firstOrNull { it.span.contains(offset) }?.let { alias ->
                    // An alias names the nearest anchor of that name declared before it.
                    val anchor = doc.anchors.lastOrNull { it.name == alias.name && it.span.start < alias.span.start }
                        ?: return emptyList() // unresolved alias
                    return listOf(
                        doc.locator.toHit(
                            doc.path,
                            anchor.span,
                            kind = "anchor",
                            detail = "&${anchor.name}",
                        ),
                    )
                }
                doc.anchors.firstOrNull { it.span.contains(offset) }?.let { anchor ->
                    return doc.aliases.filter { it.name == anchor.name }.map { alias ->
                        doc.locator.toHit(
                            doc.path,
                            alias.span,
                            kind = "alias",
                            detail = "*${alias.name}",
                        )
                    }
                }
            }
            // Null, unlike an empty list, means no document has an anchor or alias under the
            // caret.
            return null
        }

        /**
         * When the caret [offset] is ON an `&anchor` or `*alias` name, return the `*alias`
         * reference sites in the same document that share that name (empty when there are none).
         * Returns null when no document has an anchor or alias under the caret.
         */
        fun sameNameHits(
            docs: List<YamlDoc>,
            offset: Int,
        ): List<StructureHit>? {
            for (doc in docs) {
                // Anchors are checked before aliases. The result holds only alias sites; the
                // anchor declaration itself is never included.
                val name = doc.anchors.firstOrNull { it.span.contains(offset) }?.name
                    ?: doc.aliases.firstOrNull { it.span.contains(offset) }?.name
                    ?: continue
                return doc.aliases.filter { it.name == name }.map { alias ->
                    doc.locator.toHit(
                        doc.path,
                        alias.span,
                        kind = "alias",
                        detail = "*$name",
                    )
                }
            }
            return null
        }

        /**
         * Build a [YamlDoc.Node] from a tree-sitter-yaml node, collecting anchors and aliases
         * into the supplied out-lists as it goes. A node without content yields null; any
         * kind other than a mapping, sequence or alias becomes a scalar.
         */
        private fun buildNode(
            tree: SyntaxTree,
            node: SyntaxNode,
            anchors: MutableList<Anchor>,
            aliases: MutableList<Alias>,
        ): Node? {
            val anchor = node.childOfKind("anchor")?.childOfKind("anchor_name")
            // A blank anchor name becomes null, so it is neither recorded nor set on the node.
            val anchorName = anchor?.let { tree.textOf(it).trim() }?.ifEmpty { null }
            if (anchor != null && anchorName != null) {
                // The anchor is recorded before the content is built, so anchors appear in
                // pre-order and a parent's anchor comes before its children's.
                anchors.add(Anchor(anchorName, Span.fromApi(anchor)))
            }
            val content = node.children().firstOrNull { it.kind in CONTENT_KINDS }
                ?: return null // empty value (`key:` with nothing) — no content node
            return when (content.kind) {
                "block_mapping", "flow_mapping" -> {
                    // Pairs without a key field are dropped by buildEntry.
                    val entries = content.children()
                        .filter { it.kind == "block_mapping_pair" || it.kind == "flow_pair" }
                        .mapNotNull { buildEntry(tree, it, anchors, aliases) }
                    MappingNode(Span.fromApi(content), anchorName, entries)
                }
                "block_sequence", "flow_sequence" -> {
                    val items = content.children()
                        .let { itemNodes ->
                            // Block items are `block_sequence_item` wrapping one `block_node`;
                            // flow items are the nodes themselves.
                            if (content.kind == "block_sequence") {
                                // Items without a block_node or flow_node, and items that build to
                                // null, are dropped, so item indexes may not match source
                                // positions.
                                itemNodes.filter { it.kind == "block_sequence_item" }
                                    .mapNotNull { item ->
                                        item.children()
                                            .firstOrNull { it.kind == "block_node" || it.kind == "flow_node" }
                                            ?.let { buildNode(tree, it, anchors, aliases) }
                                    }
                            } else {
                                itemNodes.filter { it.kind == "flow_node" || it.kind == "block_node" }
                                    .mapNotNull { buildNode(tree, it, anchors, aliases) }
                            }
                        }
                    SequenceNode(Span.fromApi(content), anchorName, items)
                }
                "alias" -> {
                    // When there is no alias_name child, the whole alias node is used, and the `*`
                    // is stripped from its text.
                    val nameNode = content.childOfKind("alias_name") ?: content
                    val name = tree.textOf(nameNode).trim().removePrefix("*")
                    // The alias span is the name node's span; resolution and caret checks use this
                    // same span.
                    val aliasSpan = Span.fromApi(nameNode)
                    aliases.add(Alias(name, aliasSpan))
                    AliasNode(aliasSpan, anchorName, name)
                }
                else -> {
                    // A scalar leaf (plain_scalar / quoted / block_scalar).
                    val (value, span, raw) = scalarParts(tree, content)
                    ScalarNode(span, anchorName, value, Span.fromApi(content), raw)
                }
            }
        }

        /**
         * Build an [Entry] from a `block_mapping_pair` / `flow_pair`, or null when it has no
         * `key` field. The entry's value is null for a bare `key:`.
         */
        private fun buildEntry(
            tree: SyntaxTree,
            pair: SyntaxNode,
            anchors: MutableList<Anchor>,
            aliases: MutableList<Alias>,
        ): Entry? {
            val keyNode = pair.field("key") ?: return null
            val (key, keySpan) = keyParts(tree, keyNode)
            // The value is built after the key, so anchors and aliases in the value are collected
            // in source order.
            val value = pair.field("value")?.let { buildNode(tree, it, anchors, aliases) }
            return Entry(key, keySpan, value, Span.fromApi(pair))
        }

        /**
         * Post-unquote value + its exact span for a `key` [keyNode]. The key's first scalar
         * child is used when present, otherwise the key node itself.
         */
        private fun keyParts(tree: SyntaxTree, keyNode: SyntaxNode): Pair<String, Span> {
            // If the key has no scalar child, the key node's own text is used as the key.
            val leaf = keyNode.children().firstOrNull { it.kind in SCALAR_KINDS } ?: keyNode
            val (value, span, _) = scalarParts(tree, leaf)
            return value to span
        }

        /** Post-unquote value, span and raw text for a scalar [scalar] node. */
        private fun scalarParts(
            tree: SyntaxTree,
            scalar: SyntaxNode,
        ): Triple<String, Span, String> {
            val text = tree.textOf(scalar)
            // The value is unquoted from trimmed text, but span and raw are still computed from
            // the untrimmed node.
            val unquoted = SnippetUtils.unquote(text.trim())
            // A quoted scalar's span and raw text cover only the content inside the quotes.
            val isQuoted = (scalar.kind == "double_quote_scalar" || scalar.kind == "single_quote_scalar") &&
                scalar.endOffset - scalar.startOffset >= 2 && text.length >= 2
            val span = if (isQuoted) {
                // Drop one character from each end so the span covers only the text inside the
                // quotes. For example, `"abc"` at offsets 10..15 gives the span 11..14. The length
                // guard keeps start <= end.
                Span(scalar.startOffset + 1, scalar.endOffset - 1)
            } else {
                Span.fromApi(scalar)
            }
            // Like the span, raw drops the surrounding quotes; for unquoted kinds it is the node
            // text as is.
            val raw = if (isQuoted) text.substring(1, text.length - 1) else text
            return Triple(unquoted, span, raw)
        }
    }
}
