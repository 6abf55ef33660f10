/*
 * Builds a navigation index for one Starlark file by parsing its text once and walking only the
 * top-level statements. Function definitions and simple assignments become symbol declarations,
 * and `load` calls become loaded files and bindings. Other top-level calls become rule
 * declarations plus references. The collect helpers all append to the same mutable lists created
 * in `parse`, which are then frozen into the constructor. Every record keeps its Span, so `findAt`
 * can map a cursor offset back to whatever sits under it.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.Span.Companion.toSpan
import com.altatix.navigation.structure.bazel.BzlAt
import com.altatix.navigation.structure.bazel.BzlIdentRef
import com.altatix.navigation.structure.bazel.BzlLoadBinding
import com.altatix.navigation.structure.bazel.BzlPathRef
import com.altatix.navigation.structure.bazel.BzlRuleDecl
import com.altatix.navigation.structure.bazel.BzlSymbolDecl
import com.altatix.navigation.structure.bazel.BzlTargetRef
import java.nio.file.Path

/**
 * Declarations and references found in a single Starlark file, each with its [Span].
 */
internal class BzlFileIndex(
  val path: Path,
  val source: SpanLocator,
  val ruleDecls: List<BzlRuleDecl>,
  val symbolDecls: List<BzlSymbolDecl>,
  val loadFiles: List<Pair<String, Span>>,
  val loadBindings: List<BzlLoadBinding>,
  val targetRefs: List<BzlTargetRef>,
  val identRefs: List<BzlIdentRef>,
  private val pathRefs: List<BzlPathRef>,
) {
  /** Returns the ref/decl at [offset], or null. */
  fun findAt(offset: Int): BzlAt? {
    // Kinds are checked in a fixed order: load files, load symbols, rule and symbol declarations,
    // target, identifier and path refs. When spans overlap, the earlier kind wins, and within a
    // list the first match wins.
    loadFiles.firstOrNull { (_, span) -> span.contains(offset) }
      ?.let { (file, span) -> return BzlAt.LoadFile(file, span) }
    // A binding matches on either side of an alias, so in `b = "c"` both the `b` and the `"c"`
    // spans resolve to it.
    loadBindings.firstOrNull { it.symbolSpan.contains(offset) || it.aliasSpan?.contains(offset) == true }
      ?.let { return BzlAt.LoadSymbol(it) }
    ruleDecls.firstOrNull { it.span.contains(offset) }?.let { return BzlAt.RuleDecl(it) }
    symbolDecls.firstOrNull { it.span.contains(offset) }?.let { return BzlAt.SymbolDecl(it) }
    targetRefs.firstOrNull { it.span.contains(offset) }?.let { return BzlAt.TargetRef(it) }
    identRefs.firstOrNull { it.span.contains(offset) }?.let { return BzlAt.IdentRef(it) }
    pathRefs.firstOrNull { it.span.contains(offset) }?.let { return BzlAt.PathRef(it) }
    return null
  }

  companion object {
    /**
     * Returns null only when parsing fails; a file with nothing recognisable still yields an index
     * with empty lists.
     */
    fun parse(path: Path, text: String): BzlFileIndex? {
      val tree = SnippetUtils.tryParse("starlark", text) ?: return null

      val ruleDecls = mutableListOf<BzlRuleDecl>()
      val symbolDecls = mutableListOf<BzlSymbolDecl>()
      val loadFiles = mutableListOf<Pair<String, Span>>()
      val loadBindings = mutableListOf<BzlLoadBinding>()
      val targetRefs = mutableListOf<BzlTargetRef>()
      val identRefs = mutableListOf<BzlIdentRef>()
      val pathRefs = mutableListOf<BzlPathRef>()

      // Only direct children of the root are visited. Statements nested under a top-level `if` or
      // `for` are not indexed, and function bodies contribute only references.
      tree.rootNode().namedChildren().forEach { node ->
        when (node.type()) {
          "function_definition" -> {
            val nameNode = node.field("name")
            // A nameless function still has its body scanned, with a null caller.
            val functionName = nameNode?.let(tree::text)?.trim()
            if (nameNode != null && !functionName.isNullOrEmpty()) {
              symbolDecls += BzlSymbolDecl(kind = "function", name = functionName, span = nameNode.toSpan())
            }
            // Collect references from the function body.
            collectRefs(tree, node.field("body"), functionName, targetRefs, identRefs, pathRefs)
          }
          "expression_statement" -> {
            // `return@forEach` skips just this statement, not the rest of the file.
            val expr = node.firstNamedChild() ?: return@forEach
            when (expr.type()) {
              "assignment" -> {
                val left = expr.field("left")
                if (left?.type() == "identifier") {
                  val leftName = tree.text(left).trim()
                  if (leftName.isNotEmpty()) {
                    symbolDecls += BzlSymbolDecl(kind = "binding", name = leftName, span = left.toSpan())
                  }
                }
                // The caller is the untrimmed left text even when it is not an identifier, for
                // example a tuple target such as `a, b`.
                collectRefs(tree, expr.field("right"), left?.let { tree.text(it) }, targetRefs, identRefs, pathRefs)
              }
              "call" -> {
                val function = expr.field("function")
                // `name` is null for attribute calls such as `native.foo(...)`. collectRule then
                // records neither an identifier ref nor a rule declaration, but it still scans the
                // arguments.
                val name = function?.takeIf { it.type() == "identifier" }?.let { tree.text(it).trim() }
                if (name == "load") {
                  collectLoad(tree, expr, loadFiles, loadBindings)
                } else {
                  collectRule(tree, path, expr, function, name, ruleDecls, targetRefs, identRefs, pathRefs)
                }
              }
              else -> Unit
            }
          }
          else -> Unit
        }
      }

      return BzlFileIndex(
        path = path,
        source = SpanLocator(text),
        ruleDecls = ruleDecls,
        symbolDecls = symbolDecls,
        loadFiles = loadFiles,
        loadBindings = loadBindings,
        targetRefs = targetRefs,
        identRefs = identRefs,
        pathRefs = pathRefs,
      )
    }

    private fun collectRule(
      tree: SyntaxTree,
      path: Path,
      call: SyntaxNode,
      function: SyntaxNode?,
      name: String?,
      ruleDecls: MutableList<BzlRuleDecl>,
      targetRefs: MutableList<BzlTargetRef>,
      identRefs: MutableList<BzlIdentRef>,
      pathRefs: MutableList<BzlPathRef>,
    ) {
      val args = call.field("arguments")?.namedChildren().orEmpty()
      val nameArg = args.firstOrNull {
        // The keyword must be spelled exactly `name`; its value counts only when it is a string
        // literal.
        it.type() == "keyword_argument" && it.field("name")?.let(tree::text) == "name"
      }
      val target = nameArg?.field("value")
        ?.takeIf { it.type() == "string" }
        ?.let { tree.literalValue(it) }
      val targetName = target?.first
      // For `cc_library(name = "lib", deps = [":a"])` the caller is "lib", so `:a` is recorded as
      // a target ref from "lib". Without a string name the rule kind is used instead.
      val caller = targetName ?: name

      if (function != null && !name.isNullOrEmpty()) {
        identRefs += BzlIdentRef(name, function.toSpan(), caller)
      }
      // Built-in call names still get an identifier ref above, but never a rule declaration.
      if (target != null && !name.isNullOrEmpty() && name !in BazelStructureProvider.builtinNames) {
        ruleDecls += BzlRuleDecl(ruleKind = name, name = target.first, file = path, span = target.second)
      }
      // The name argument is skipped by identity, so its string is not indexed a second time as a
      // path ref.
      args.forEach { arg ->
        if (arg !== nameArg) collectRefs(tree, arg, caller, targetRefs, identRefs, pathRefs)
      }
    }

    private fun collectLoad(
      tree: SyntaxTree,
      call: SyntaxNode,
      loadFiles: MutableList<Pair<String, Span>>,
      loadBindings: MutableList<BzlLoadBinding>,
    ) {
      val args = call.field("arguments")?.namedChildren().orEmpty()
      // Without a usable leading string label, the whole load is ignored, including its symbols.
      val fileNode = args.firstOrNull { it.type() == "string" } ?: return
      val (file, fileSpan) = tree.literalValue(fileNode) ?: return
      loadFiles += file to fileSpan
      // For `load(":x.bzl", "a", b = "c")` this yields a binding of `a` under its own name, and
      // `c` exported as local `b`. Keyword values that are not strings are skipped.
      args.drop(1).forEach { arg ->
        if (arg.type() == "string") {
          val (symbol, span) = tree.literalValue(arg) ?: return@forEach
          loadBindings += BzlLoadBinding(bzlLabel = file, exportedName = symbol, localName = symbol, symbolSpan = span, aliasSpan = null)
        } else if (arg.type() == "keyword_argument") {
          val aliasName = arg.field("name") ?: return@forEach
          val valueNode = arg.field("value")
          if (valueNode?.type() == "string") {
            val (symbol, span) = tree.literalValue(valueNode) ?: return@forEach
            loadBindings += BzlLoadBinding(
              bzlLabel = file,
              exportedName = symbol,
              localName = tree.text(aliasName).trim(),
              symbolSpan = span,
              aliasSpan = aliasName.toSpan(),
            )
          }
        }
      }
    }

    private fun collectRefs(
      tree: SyntaxTree,
      node: SyntaxNode?,
      caller: String?,
      targetRefs: MutableList<BzlTargetRef>,
      identRefs: MutableList<BzlIdentRef>,
      pathRefs: MutableList<BzlPathRef>,
    ) {
      node ?: return
      // Glob data is gathered first, so each include pattern met during the walk below can carry
      // its exclude list.
      val globs = collectGlobs(tree, node)
      // The node itself and every string and call below it are examined, such as the labels inside a list.
      node.walk().forEach { child ->
        val type = child.type()
        if (type == "string") {
          val (value, span) = tree.literalValue(child) ?: return@forEach
          when {
            value.startsWith("//") || value.startsWith(":") -> targetRefs += BzlTargetRef(value, span, caller)
            value.startsWith("@") -> Unit
            else -> pathRefs += BzlPathRef(value, span, globs[child.toSpan()].orEmpty())
          }
        } else if (type == "call") {
          val fn = child.field("function")
          if (fn?.type() == "identifier") {
            // Every call inside the node with a plain identifier as its function counts, including
            // `glob` itself.
            identRefs += BzlIdentRef(tree.text(fn).trim(), fn.toSpan(), caller)
          }
        }
      }
    }

    /**
     * Maps the span of each include string to the excludes of its glob call. For `glob(["*.cc"],
     * exclude = ["x.cc"])`, the span of "*.cc" maps to ["x.cc"].
     */
    private fun collectGlobs(tree: SyntaxTree, node: SyntaxNode): Map<Span, List<String>> {
      val result = HashMap<Span, List<String>>()
      node.walk().forEach { child ->
        if (child.type() != "call") return@forEach
        val function = child.field("function")
        val name = function?.takeIf { it.type() == "identifier" }?.let(tree::text)
        if (name != "glob") return@forEach

        val args = child.field("arguments")?.namedChildren().orEmpty()
        // Include comes from the first list argument, or else from the `include` keyword. Without
        // either, the call is skipped.
        val include = args.firstOrNull { it.type() == "list" }
          ?: findKeywordValue(args, tree, "include")
          ?: return@forEach
        val exclude = findKeywordValue(args, tree, "exclude")?.namedChildren().orEmpty()
          .filter { it.type() == "string" }
          .mapNotNull { tree.literalValue(it)?.first }

        include.namedChildren().forEach { item ->
          if (item.type() == "string") result[item.toSpan()] = exclude
        }
      }
      return result
    }

    private fun SyntaxTree.literalValue(node: SyntaxNode): Pair<String, Span>? {
      // When the tree exposes the string body, its text and span (quotes excluded) are used.
      // Otherwise the whole node text is unquoted and the full node span is kept.
      val content = node.findChild("string_content")
      if (content != null) {
        val value = text(content)
        // Empty strings give null, so they are never indexed as refs, rules or loads.
        return if (value.isNotEmpty()) value to content.toSpan() else null
      }
      val value = SnippetUtils.unquote(text(node))
      return if (value.isNotEmpty()) value to node.toSpan() else null
    }

    /**
     * Returns the value of the first keyword argument whose name text matches exactly, or null.
     */
    private fun findKeywordValue(args: List<SyntaxNode>, tree: SyntaxTree, name: String): SyntaxNode? =
      args.firstOrNull { it.type() == "keyword_argument" && it.field("name")?.let(tree::text) == name }
        ?.field("value")
  }
}
