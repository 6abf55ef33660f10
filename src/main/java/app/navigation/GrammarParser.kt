/*
 * Turns source text into an eager SyntaxTree, either through a tree-sitter grammar chosen by
 * language id or, for the proto and gotmpl ids, through their own parsers that return a SyntaxTree
 * directly. Grammars are created on first use and cached per id under a lock. Each parse uses a
 * fresh TSParser that is closed afterwards. The native tree is copied recursively into SyntaxNode
 * values holding only type, byte offsets, flags and field names. The terraform and make grammars
 * are native libraries packed in the jar and copied to a temp file before loading.
 */
package app.navigation

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Parses a source with the grammar of a language id into an eager [SyntaxTree]. */
object GrammarParser {
    /**
     * Factories, so a grammar is only built (and for terraform and make, extracted and loaded)
     * when its id is first parsed; starlark and python share the Python grammar but get separate
     * cache entries.
     */
    private val grammars: Map<String, () -> TSLanguage> = mapOf(
        "graphql" to { org.treesitter.TreeSitterGraphql() },
        "sql" to { org.treesitter.TreeSitterSql() },
        "yaml" to { org.treesitter.TreeSitterYaml() },
        "dockerfile" to { org.treesitter.TreeSitterDockerfile() },
        "bash" to { org.treesitter.TreeSitterBash() },
        "starlark" to { org.treesitter.TreeSitterPython() },
        "python" to { org.treesitter.TreeSitterPython() },
        "javascript" to { org.treesitter.TreeSitterJavascript() },
        "java" to { org.treesitter.TreeSitterJava() },
        "kotlin" to { org.treesitter.TreeSitterKotlin() },
        "cpp" to { org.treesitter.TreeSitterCpp() },
        "c" to { org.treesitter.TreeSitterC() },
        "terraform" to { built("tree-sitter-hcl", "tree_sitter_hcl") },
        "make" to { built("tree-sitter-make", "tree_sitter_make") },
    )

    /** Stand-in parsers for the languages no package serves a grammar for. */
    private val standIns: Map<String, (String) -> SyntaxTree> = mapOf(
        "proto" to { text -> stubs.proto.ProtoParser.parse(text) },
        "gotmpl" to { text -> stubs.gotmpl.GoTemplateParser.parse(text) },
    )

    /**
     * Keyed by language id and guarded by synchronizing on itself in parse.
     */
    private val loaded = HashMap<String, TSLanguage>()

    /**
     * Recomputed as a new set on each access; Grammars.unavailableLanguages filters ids against
     * it.
     */
    val languageIds: Set<String> get() = grammars.keys + standIns.keys

    fun parse(languageId: String, text: String): SyntaxTree {
        // Checked first, so these ids never reach the grammar cache.
        standIns[languageId]?.let { return it(text) }
        val language = synchronized(loaded) {
            // The factory runs while the lock is held, so a slow first load blocks other parses;
            // an unknown id throws IllegalStateException and caches nothing.
            loaded.getOrPut(languageId) { grammars[languageId]?.invoke() ?: error("No grammar for $languageId") }
        }
        TSParser().use { parser ->
            parser.setLanguage(language)
            // A null old tree means a full parse with no incremental reuse.
            val tree = parser.parseString(null, text)
            // The text is kept beside the nodes because they carry only byte offsets.
            return SyntaxTree(text, build(tree.rootNode))
        }
    }

    private fun build(node: TSNode): SyntaxNode {
        val count = node.childCount
        val children = ArrayList<SyntaxNode>(count)
        val fields = ArrayList<String?>(count)
        // children and fields stay index-aligned: for three children where only the second has the
        // field "name", fields is [null, "name", null].
        for (i in 0 until count) {
            children += build(node.getChild(i))
            fields += node.getFieldNameForChild(i)
        }
        return SyntaxNode(node.type, node.startByte, node.endByte, node.isNamed, node.isMissing, children, fields)
    }

    /** Loads a grammar the build compiled from its C sources (grammars/ in the jar). */
    private fun built(library: String, symbol: String): TSLanguage {
        // The library name maps to the path, so "tree-sitter-hcl" becomes
        // /grammars/libtree-sitter-hcl.so.
        val resource = GrammarParser::class.java.getResource("/grammars/lib$library.so")
            ?: error("The build did not compile the $library grammar")
        // Done once per id because of the cache; deleteOnExit removes the file when the JVM exits.
        val file = Files.createTempFile(library, ".so").also { it.toFile().deleteOnExit() }
        resource.openStream().use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
        return TSLanguage.load(file.toString(), symbol)
    }
}
