package app.navigation

/** A parsed source: its UTF-8 bytes and the root node. */
class SyntaxTree(val source: String, val root: SyntaxNode) {
    private val bytes: ByteArray = source.toByteArray(Charsets.UTF_8)

    fun root(): SyntaxNode = root
    fun rootNode(): SyntaxNode = root

    /** The source text of [node]: its bytes decoded as UTF-8. */
    fun text(node: SyntaxNode): String = slice(node.startByte, node.endByte)
    fun textOf(node: SyntaxNode): String = text(node)

    fun slice(start: Int, end: Int): String {
        val from = start.coerceIn(0, bytes.size)
        return String(bytes, from, end.coerceIn(from, bytes.size) - from, Charsets.UTF_8)
    }
}
