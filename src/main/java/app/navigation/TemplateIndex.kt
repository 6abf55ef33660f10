package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.helm.TemplateName
import com.altatix.navigation.structure.helm.TemplatePart
import com.altatix.navigation.structure.helm.TemplateRef
import java.nio.file.Path

/**
 * Template references and template names collected from one Go-template source file.
 */
class TemplateIndex(
    val path: Path,
    val source: SpanLocator,
    /** Every outermost field/selector access chain, with its resolved values path when known. */
    val refs: List<TemplateRef>,
    /** `{{ define "name" }}` and `{{ block "name" }}` declarations. */
    val definitions: List<TemplateName>,
    /** Names used by `{{ template "name" }}`, `{{ block "name" }}` and `include "name"`. */
    val invocations: List<TemplateName>,
    /** String literals passed to `.Files.Get`. */
    val fileNames: List<TemplateName>,
) {

    companion object {
        fun load(path: Path, source: String): TemplateIndex {
            val locator = SpanLocator(source)
            val tree = SnippetUtils.tryParse("gotmpl", source)
                ?: return TemplateIndex(path, locator, emptyList(), emptyList(), emptyList(), emptyList())

            val resolver = TemplateResolver(tree)
            val nodes = tree.rootNode().descendants().toList()

            val refs = nodes.filter { it.isAccessChain() }.mapNotNull(resolver::resolveRef)
            val definitions = nodes
                .filter { it.type() == "define_action" || it.type() == "block_action" }
                .mapNotNull { it.childByFieldName("name")?.let { name -> resolver.toTemplateName(name, null) } }

            val invocations = nodes.mapNotNull { node ->
                val argument = when (node.type()) {
                    "template_action", "block_action" -> node.childByFieldName("name")
                    "function_call" ->
                        if (node.childByFieldName("function")?.let(tree::text) == "include") {
                            node.childByFieldName("arguments")?.namedChildren()?.firstOrNull()
                        } else null
                    else -> null
                } ?: return@mapNotNull null
                resolver.toTemplateName(argument, resolver.defineLabel(node))
            }

            val fileNames = nodes
                .filter { it.type() == "method_call" }
                .mapNotNull { node ->
                    val method = node.childByFieldName("method")?.let(resolver::resolveRef)?.path() ?: return@mapNotNull null
                    if (method != listOf("Files", "Get")) return@mapNotNull null
                    val argument = node.childByFieldName("arguments")?.namedChildren()?.firstOrNull() ?: return@mapNotNull null
                    resolver.toTemplateName(argument, resolver.defineLabel(node))
                }

            return TemplateIndex(path, locator, refs, definitions, invocations, fileNames)
        }

        /**
         * Only outermost chains count as references: a chain that is the `operand` of an enclosing
         * `selector_expression` is part of that longer chain.
         */
        private fun SyntaxNode.isAccessChain(): Boolean = (type() == "selector_expression" || type() == "field") &&
            !(parent()?.type() == "selector_expression" && fieldName() == "operand")
    }

    /**
     * The full member-access chain behind a Go-template access node — `operand` chains and bare `field`
     * nodes — along with what the chain hangs off.
     */
    private class TemplateResolver(private val tree: SyntaxTree) {

        class PathResult(
            val parts: List<TemplatePart>,
            val kind: String,
        )

        /** The reference [node] makes, or null when it isn't an access chain with at least one part. */
        fun resolveRef(node: SyntaxNode): TemplateRef? {
            val access = resolveAccess(node) ?: return null
            if (access.parts.isEmpty()) return null
            return TemplateRef(
                access.parts,
                resolvePath(access, node),
                defineLabel(node),
            )
        }

        private fun resolvePath(access: PathResult, node: SyntaxNode): List<String>? = when (access.kind) {
            "root" -> emptyList()
            "dot" -> dotPathOf(node)
            else -> null
        }

        private fun resolveAccess(node: SyntaxNode): PathResult? = when (node.type()) {
            "variable" -> PathResult(
                emptyList(),
                if (tree.text(node) == "$") "root" else "variable",
            )
            "selector_expression" -> {
                val operand = node.childByFieldName("operand")?.let(::resolveAccess)
                val field = node.childByFieldName("field")
                if (operand == null || field == null) null
                else PathResult(operand.parts + toTemplatePart(field), operand.kind)
            }
            "dot" -> PathResult(emptyList(), "dot")
            "field" -> node.childByFieldName("name")?.let { PathResult(listOf(toTemplatePart(it)), "dot") }
            else -> null
        }

        private fun toTemplatePart(node: SyntaxNode): TemplatePart = TemplatePart(tree.text(node), Span.fromNode(node))

        /**
         * Which values path a bare `.` resolves to: the `range`/`with` enclosing it. The data the block
         * iterates is written relative to the *outer* `.`, so it is expanded back into its full path;
         * `[]` marks the per-item descent. Null when an enclosing `range` or `with` works on something
         * that can't be written as a path (a function call, a pipeline, ...).
         */
        private fun dotPathOf(node: SyntaxNode): List<String>? {
            var prev: SyntaxNode = node
            var ancestor = node.parent()
            while (ancestor != null) {
                when (ancestor.type()) {
                    "define_action" -> return emptyList()
                    "range_action" ->
                        if (prev.fieldName() == "body") {
                            return ancestor.childByFieldName("range")
                                ?.let { collectPath(it) }
                                ?.let { it + "[]" }
                        }
                    "with_action" ->
                        if (prev.fieldName() == "consequence") {
                            return ancestor.childByFieldName("condition")
                                ?.let { collectPath(it) }
                        }
                }
                prev = ancestor
                ancestor = ancestor.parent()
            }
            return emptyList()
        }

        /**
         * The full path of a data expression — one access chain, or a pipeline/`$var :=` directly over
         * one — or null when it isn't.
         */
        private fun collectPath(node: SyntaxNode): List<String>? {
            resolveAccess(node)?.let { access ->
                return resolvePath(access, node)?.let { it + access.parts.map(TemplatePart::text) }
            }
            // Only direct named children that aren't variables are tried, one level deep.
            val operands = node.namedChildren().filter { it.type() != "variable" }
            val candidates = if (node.type().contains("variable_definition")) operands.reversed() else operands
            return candidates.firstNotNullOfOrNull { child ->
                resolveAccess(child)?.let { access ->
                    resolvePath(access, child)?.let { it + access.parts.map(TemplatePart::text) }
                }
            }
        }

        /** Names the enclosing `define` when [node] sits inside one. */
        fun defineLabel(node: SyntaxNode): String? {
            val define = node.ancestors().firstOrNull { it.type() == "define_action" } ?: return null
            val name = define.childByFieldName("name") ?: return null
            return "define \"${SnippetUtils.unquote(tree.text(name))}\""
        }

        fun toTemplateName(argument: SyntaxNode, label: String?): TemplateName? {
            if (argument.type() != "interpreted_string_literal" && argument.type() != "raw_string_literal") {
                return null
            }
            return TemplateName(
                SnippetUtils.unquote(tree.text(argument)),
                Span(argument.startOffset() + 1, argument.endOffset() - 1),
                label,
            )
        }
    }
}
