package app.navigation

import syntax.SourceSpan

/**
 * One node of a parsed tree, built once per parse so that the same node is always the same object.
 * Offsets are UTF-8 bytes; [endByte] is exclusive. The several spellings of one member serve the
 * providers that call them.
 */
class SyntaxNode(
    val type: String,
    val startByte: Int,
    val endByte: Int,
    val isNamed: Boolean = true,
    val isMissing: Boolean = false,
    val children: List<SyntaxNode> = emptyList(),
    /** Field name of each child in [children], null where the child has none. */
    private val childFields: List<String?> = children.map { null },
) : SourceSpan {
    var parent: SyntaxNode? = null
        private set
    private var field: String? = null

    init {
        children.forEachIndexed { i, child ->
            child.parent = this
            child.field = childFields.getOrNull(i)
        }
    }

    val kind: String get() = type
    val ruleName: String get() = type
    val startOffset: Int get() = startByte
    val endOffset: Int get() = endByte
    val namedChildList: List<SyntaxNode> by lazy { children.filter { it.isNamed } }
    val descendants: Sequence<SyntaxNode> get() = descendants()

    fun type(): String = type
    fun kind(): String = type
    fun nodeType(): String = type
    fun startByte(): Int = startByte
    fun endByte(): Int = endByte
    fun startOffset(): Int = startByte
    fun endOffset(): Int = endByte
    override fun start(): Int = startByte
    override fun end(): Int = endByte

    fun parent(): SyntaxNode? = parent
    fun fieldName(): String? = field
    fun children(): List<SyntaxNode> = children
    fun namedChildren(): List<SyntaxNode> = namedChildList
    fun firstNamedChild(): SyntaxNode? = namedChildList.firstOrNull()

    /** The child in field [name]. */
    fun field(name: String): SyntaxNode? = children.firstOrNull { it.field == name }
    fun childByFieldName(name: String): SyntaxNode? = field(name)

    /** The first direct named child of type [type]. */
    fun childOfKind(type: String): SyntaxNode? = namedChildList.firstOrNull { it.type == type }
    fun firstChild(type: String): SyntaxNode? = childOfKind(type)
    fun findPath(type: String): SyntaxNode? = childOfKind(type)

    /** The child in field [name], else the first direct named child of that type. */
    fun child(name: String): SyntaxNode? = field(name) ?: childOfKind(name)
    fun findChild(name: String): SyntaxNode? = child(name)

    /** Every node below this one, in pre-order. */
    fun descendants(): Sequence<SyntaxNode> = walk().drop(1)

    /** This node and every node below it, in pre-order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(this@SyntaxNode)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
        }
    }

    /** The parent chain, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }
    fun parents(): Sequence<SyntaxNode> = ancestors()

    override fun toString(): String = "$type[$startByte-$endByte]"
}
