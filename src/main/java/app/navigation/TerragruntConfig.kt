package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.terraform.TfAttribute
import com.altatix.navigation.structure.terraform.TfBlock
import com.altatix.navigation.structure.terraform.TfLabel
import com.altatix.navigation.structure.terraform.TfTraversal
import java.nio.file.Path

/**
 * A parsed terragrunt HCL file.
 *
 * Holds the top-level blocks, attributes, traversals and `inputs` entries
 * extracted from the `terraform` parser output.
 */
class TerragruntConfig(
    val path: Path,
    val source: SpanLocator,
    /** Top-level blocks; every entry of a `locals` block becomes its own `local` block. */
    val blocks: List<TfBlock>,
    /** Top-level attributes. */
    val attributes: List<TfAttribute>,
    /**
     * Every `<ident>.<ident>...` traversal in the file. Each traversal carries
     * the address of the innermost [TfBlock] containing its start offset.
     */
    val traversals: List<TfTraversal>,
    /**
     * Per-key [TfAttribute] entries parsed out of the object literal of the
     * top-level `inputs` attribute. Empty when `inputs` is absent or is not
     * an object literal.
     */
    val inputs: List<TfAttribute> = emptyList(),
) {
    /**
     * Innermost [TfBlock] whose source span contains `offset`, or null when
     * no block encloses it.
     */
    fun findBlockAt(offset: Int): TfBlock? =
        blocks.filter { it.span.contains(offset) }.minByOrNull { it.span.end - it.span.start }

    companion object Loader {
        /**
         * Parses the text of a terragrunt file and builds a [TerragruntConfig].
         * Returns an empty config when the text cannot be parsed.
         */
        fun load(path: Path, text: String): TerragruntConfig {
            val source = SpanLocator(text)
            val emptyFile = TerragruntConfig(path, source, emptyList(), emptyList(), emptyList())
            // Every parse failure below returns the same config with no blocks, attributes,
            // traversals or inputs.
            val tree = SnippetUtils.tryParse("terraform", text) ?: return emptyFile
            val root = tree.root() ?: return emptyFile
            val body = root.child("body") ?: return emptyFile
            val topItems = body.children()

            // flatMap is needed because one `locals` block expands into several blocks.
            val blocks = topItems.filter { it.kind() == "block" }.flatMap { parseBlocks(tree, it) }
            // mapNotNull drops attributes missing either a name or an expression.
            val topAttributes = topItems.filter { it.kind() == "attribute" }.mapNotNull { attributeOf(tree, it) }

            // Per-key TfAttributes under the top-level `inputs = { name = … }`
            // object literal.
            val inputs = topItems
                .filter { it.kind() == "attribute" && it.child("identifier")?.let { id -> tree.text(id) } == "inputs" }
                .flatMap { attr -> inputsOf(tree, attr.child("expression")) }

            // Traversals get their innermost enclosing block address attached.
            val traversals = body.walk()
                .flatMap { node -> traversalsOf(tree, node).asSequence() }
                .map { traversal -> attachBlock(blocks, traversal) }
                .toList()

            return TerragruntConfig(path, source, blocks, topAttributes, traversals, inputs)
        }

        /**
         * Parses one `body > block` node into one-or-more [TfBlock]s. A
         * `locals { … }` block expands into one `local` block per attribute;
         * any other block becomes a single [TfBlock] with its labels and
         * attributes.
         */
        private fun parseBlocks(tree: SyntaxTree, node: SyntaxNode): List<TfBlock> {
            // A block without a type identifier is dropped entirely.
            val typeIdent = node.child("identifier") ?: return emptyList()
            val typeName = tree.text(typeIdent)
            // The block's type keyword is itself the first `identifier` child, so drop(1) keeps
            // only the labels after it.
            val labels = node.children()
                .filter { it.kind() == "string_lit" || it.kind() == "identifier" }
                .drop(1)
                .map { labelOf(tree, it) }
            val blockBody = node.child("body")

            // `locals { … }` — emit one block per entry, labelled with the
            // entry's name.
            if (typeName == "locals") {
                // A `locals` block with no body or no attributes contributes no blocks at all.
                val attrs = blockBody?.children()?.filter { it.kind() == "attribute" } ?: emptyList()
                return attrs.mapNotNull { attr ->
                    attributeOf(tree, attr)?.let { tfAttr ->
                        TfBlock(
                            kind = "local",
                            labels = listOf(TfLabel(tfAttr.name, tfAttr.nameSpan)),
                            span = Span.fromNode(attr),
                            attributes = listOf(tfAttr),
                        )
                    }
                }
            }

            val attributes = blockBody?.children()
                ?.filter { it.kind() == "attribute" }
                ?.mapNotNull { attributeOf(tree, it) }
                ?: emptyList()
            // Wrapped in a list so callers can flatMap ordinary blocks and expanded `locals`
            // uniformly.
            return listOf(
                TfBlock(
                    kind = typeName,
                    labels = labels,
                    span = Span.fromNode(node),
                    attributes = attributes,
                ),
            )
        }

        /**
         * Converts a label node (`string_lit` or bare `identifier`) to a
         * [TfLabel], using a content-only span for quoted labels and the full
         * identifier span otherwise.
         */
        private fun labelOf(tree: SyntaxTree, node: SyntaxNode): TfLabel {
            if (node.kind() == "identifier") return TfLabel(textOf(tree, node), Span.fromNode(node))
            val parts = node.children().filter { it.kind() == "template_literal" }
            // An empty quoted label gets a zero-width span just inside the opening quote.
            if (parts.isEmpty()) return TfLabel("", Span(node.start() + 1, node.start() + 1))
            // The span runs from the first to the last literal part, so the surrounding quotes are
            // excluded.
            return TfLabel(parts.joinToString("") { textOf(tree, it) }, Span(parts.first().start(), parts.last().end()))
        }

        /**
         * Converts an `attribute` node to a [TfAttribute] carrying the name,
         * the RHS text and span, the literal string value and the
         * `find_in_parent_folders` target.
         */
        private fun attributeOf(tree: SyntaxTree, node: SyntaxNode): TfAttribute? {
            val nameNode = node.child("identifier") ?: return null
            val exprNode = node.child("expression") ?: return null
            val name = tree.text(nameNode)
            val value = tree.text(exprNode)
            return TfAttribute(
                name = name,
                nameSpan = Span.fromNode(nameNode),
                value = value,
                valueSpan = Span.fromNode(exprNode),
                literal = stringValueOf(tree, exprNode),
                findInParent = findInParentOf(tree, exprNode),
            )
        }

        /**
         * Returns the per-key [TfAttribute] list parsed from an `inputs =
         * { … }` object literal, or an empty list when the expression is not
         * an object literal (e.g. `inputs = local.tf_inputs`).
         */
        private fun inputsOf(tree: SyntaxTree, expression: SyntaxNode?): List<TfAttribute> {
            if (expression == null) return emptyList()
            val collection = expression.child("collection_value") ?: return emptyList()
            val objectNode = collection.child("object") ?: return emptyList()
            return objectNode.children()
                .filter { it.kind() == "object_elem" }
                .mapNotNull { elem ->
                    val keyExpr = elem.children().filter { it.kind() == "expression" }.getOrNull(0) ?: return@mapNotNull null
                    val valueExpr = elem.children().filter { it.kind() == "expression" }.getOrNull(1) ?: return@mapNotNull null
                    // Only a bare identifier key or a quoted string key is kept. Any other key
                    // form drops the element.
                    val keyLabel: TfLabel = keyExpr.child("variable_expr")?.child("identifier")?.let { TfLabel(tree.text(it), Span.fromNode(it)) }
                        ?: keyExpr.child("literal_value")?.child("string_lit")?.let { labelOf(tree, it) }
                        ?: return@mapNotNull null
                    TfAttribute(
                        name = keyLabel.text,
                        nameSpan = keyLabel.span,
                        value = tree.text(valueExpr),
                        valueSpan = Span.fromNode(valueExpr),
                        literal = stringValueOf(tree, valueExpr),
                        findInParent = findInParentOf(tree, valueExpr),
                    )
                }
        }

        /**
         * Detects a `find_in_parent_folders(…)` call. Returns its string-literal
         * argument, `terragrunt.hcl` when the call has no such argument, and
         * null when the expression is not a `find_in_parent_folders` call.
         */
        private fun findInParentOf(tree: SyntaxTree, expression: SyntaxNode): String? {
            // Only a `function_call` that is a direct child of the expression is recognised.
            val fnCall = expression.child("function_call") ?: return null
            val fnName = fnCall.child("identifier")?.let { tree.text(it) }
            if (fnName != "find_in_parent_folders") return null
            val args = fnCall.child("function_arguments")?.children()
            val firstArg = args?.firstOrNull { it.kind() == "expression" }
            // A non-literal argument, such as `find_in_parent_folders(local.x)`, yields null here
            // and so also falls back to the default.
            val value = firstArg?.let { stringValueOf(tree, it) }
            // `find_in_parent_folders()` without a literal argument defaults to
            // `terragrunt.hcl`.
            return value ?: "terragrunt.hcl"
        }

        /**
         * Returns the string value of an `expression` node when it is a
         * single-element `literal_value > string_lit` with no template
         * interpolations or directives.
         */
        private fun stringValueOf(tree: SyntaxTree, expression: SyntaxNode): String? {
            // The expression must consist of exactly one literal, so compound forms such as `"a" +
            // "b"` give null.
            val lit = expression.children().singleOrNull() ?: return null
            if (lit.kind() != "literal_value") return null
            val stringLit = lit.children().singleOrNull() ?: return null
            if (stringLit.kind() != "string_lit") return null
            val children = stringLit.children()
            // Any `${…}` or `%{…}` part makes the value non-literal. For example, `"abc"` gives
            // `abc`, while `"a-${x}"` gives null.
            if (children.any { it.kind() == "template_interpolation" || it.kind() == "template_directive" }) {
                return null
            }
            return children.filter { it.kind() == "template_literal" }
                .joinToString("") { templateText(tree, it) }
        }

        /** Collects the `<ident>.<ident>…` traversals among the direct children of [node]. */
        private fun traversalsOf(tree: SyntaxTree, node: SyntaxNode): List<TfTraversal> {
            val children = node.children()
            val result = mutableListOf<TfTraversal>()
            var index = 0
            while (index < children.size) {
                val child = children[index]
                if (child.kind() != "variable_expr") {
                    index++
                    continue
                }
                val rootIdent = child.child("identifier") ?: run { index++; continue }
                val segments = mutableListOf<TfLabel>()
                var cursor = index + 1
                // Consumes the run of `get_attr` siblings that directly follows the root, so
                // `local.env.name` gives root `local` with segments `env`, `name`. A `get_attr`
                // with no identifier is still consumed but adds no segment.
                while (cursor < children.size && children[cursor].kind() == "get_attr") {
                    children[cursor].child("identifier")?.let { segments += TfLabel(tree.text(it), Span.fromNode(it)) }
                    cursor++
                }
                // The address stays null here and is filled in later by attachBlock, once all
                // blocks are known.
                result += TfTraversal(TfLabel(tree.text(rootIdent), Span.fromNode(rootIdent)), segments, container = null)
                // Jumps past the consumed `get_attr` nodes so they are not rescanned as the start
                // of another chain.
                index = cursor
            }
            return result
        }

        /**
         * Attaches the address of the innermost block whose span contains the
         * traversal's start offset, or null when no block contains it.
         */
        private fun attachBlock(blocks: List<TfBlock>, traversal: TfTraversal): TfTraversal {
            val offset = traversal.span.start
            // Picks the shortest containing span, so a traversal inside a `locals` entry resolves
            // to that entry's `local` block. On equal lengths the earlier block in the list wins.
            val enclosing = blocks
                .filter { it.span.contains(offset) }
                .minByOrNull { it.span.end - it.span.start }
            return traversal.copy(container = enclosing?.address)
        }

        private fun textOf(tree: SyntaxTree, node: SyntaxNode): String = tree.text(node)

        private fun templateText(tree: SyntaxTree, node: SyntaxNode): String = tree.text(node)
    }
}
