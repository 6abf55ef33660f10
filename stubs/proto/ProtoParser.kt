// Stand-in for a tree-sitter "proto" grammar (tree-sitter-proto), which no package serves: a small
// hand-written recursive-descent parser for proto2, proto3 and editions files that builds the node
// types, fields and nesting ProtoFile reads (named nodes only, UTF-8 byte offsets). On anything it
// does not expect it skips to the next `;` or past the matching `}`; it never throws.
package stubs.proto

import app.navigation.SyntaxNode
import app.navigation.SyntaxTree

/**
 * Turns proto source text into a SyntaxTree. Parser first maps each char index to a UTF-8 byte
 * offset and splits the whole text into tokens. It then descends from the file node through
 * packages, imports, messages, enums, services and extends, and builds each node from the span of
 * tokens it consumed.
 */
object ProtoParser {
    fun parse(text: String): SyntaxTree = SyntaxTree(text, Parser(text).file())
}

/** A token: 'i' identifier, 'n' number, 's' string, 'p' punctuation, 'E' end of text. Offsets are char indices. */
private class Tok(val kind: Char, val text: String, val start: Int, val end: Int, val closed: Boolean = true)

private class Parser(private val src: String) {
    /** UTF-8 byte offset of every char index, plus one slot for the end. */
    private val bytes = IntArray(src.length + 1)
    private val toks = ArrayList<Tok>()
    private val eof = Tok('E', "", src.length, src.length)
    private var pos = 0
    private var prevEnd = 0

    init {
        var b = 0
        for (i in src.indices) {
            bytes[i] = b
            val c = src[i]
            b += when {
                c < '\u0080' -> 1
                c < '\u0800' -> 2
                Character.isHighSurrogate(c) -> 4
                Character.isLowSurrogate(c) -> 0
                else -> 3
            }
        }
        bytes[src.length] = b
        tokenize()
    }

    private fun tokenize() {
        val n = src.length
        var i = 0
        while (i < n) {
            val c = src[i]
            val start = i
            when {
                c.isWhitespace() -> { i++; continue }
                c == '/' && src.getOrNull(i + 1) == '/' -> { i = src.indexOf('\n', i).let { if (it < 0) n else it }; continue }
                c == '/' && src.getOrNull(i + 1) == '*' -> { i = src.indexOf("*/", i + 2).let { if (it < 0) n else it + 2 }; continue }
                c == '"' || c == '\'' -> {
                    var j = i + 1
                    while (j < n && src[j] != c && src[j] != '\n') j += if (src[j] == '\\') 2 else 1
                    val closed = j < n && src[j] == c
                    i = if (closed) j + 1 else minOf(j, n)
                    toks += Tok('s', "", start, i, closed)
                }
                c.isLetter() || c == '_' -> {
                    while (i < n && (src[i].isLetterOrDigit() || src[i] == '_')) i++
                    toks += Tok('i', src.substring(start, i), start, i)
                }
                c.isDigit() -> {
                    while (i < n && (src[i].isLetterOrDigit() || src[i] == '_' || src[i] == '.')) i++
                    toks += Tok('n', src.substring(start, i), start, i)
                }
                else -> { i++; toks += Tok('p', c.toString(), start, i) }
            }
        }
    }

    private fun peek(k: Int = 0): Tok = toks.getOrElse(pos + k) { eof }
    private fun next(): Tok = peek().also { if (it.kind != 'E') { pos++; prevEnd = it.end } }
    private fun at(text: String, k: Int = 0) = peek(k).let { (it.kind == 'i' || it.kind == 'p') && it.text == text }
    private fun accept(text: String) = at(text).also { if (it) next() }
    private fun ended() = peek().kind == 'E' || at("}")

    /** A declaration keyword followed by its name and `{` (so a field typed `message` is not one). */
    private fun decl(keyword: String) = at(keyword) && peek(1).kind == 'i' && at("{", 2)

    private fun node(type: String, from: Int, to: Int, children: List<SyntaxNode> = emptyList(), fields: List<String?> = children.map { null }) =
        SyntaxNode(type, bytes[from], bytes[maxOf(from, to)], true, false, children, fields)

    private fun leaf(type: String, kind: Char): SyntaxNode? =
        if (peek().kind == kind) next().let { node(type, it.start, it.end) } else null

    private fun ident() = leaf("identifier", 'i')

    /** A `*_name` node around the identifier at the caret. */
    private fun named(type: String) = ident()?.let { node(type, peek(-1).start, prevEnd, listOf(it)) }

    /** Skips to after the next `;` or after a `{…}` block, stopping before a `}` that closes the enclosing body. */
    private fun skip() {
        // Tokens skipped here leave no node in the tree. Tree-sitter instead keeps text it cannot
        // parse under ERROR nodes.
        var depth = 0
        while (peek().kind != 'E') {
            if (peek().kind == 'p') when (peek().text) {
                ";" -> if (depth == 0) { next(); return }
                "{", "[", "(" -> depth++
                "}" -> { if (depth == 0) return; if (--depth == 0) { next(); return } }
                "]", ")" -> if (depth > 0) depth--
            }
            next()
        }
    }

    /** A statement whose content is irrelevant: `syntax`, `edition`, `option`, `reserved`, `extensions`. */
    private fun simple(type: String): SyntaxNode {
        val start = next().start
        skip()
        return node(type, start, prevEnd)
    }

    fun file(): SyntaxNode {
        val items = ArrayList<SyntaxNode>()
        while (peek().kind != 'E') {
            val item = when {
                at("syntax") || at("edition") -> simple(peek().text)
                at("package") -> pkg()
                at("import") -> import()
                at("option") -> simple("option")
                decl("message") -> message()
                decl("enum") -> enum()
                decl("service") -> service()
                at("extend") -> extend()
                at("}") -> { next(); null }
                else -> { skip(); null }
            }
            if (item != null) items += item
        }
        return node("source_file", 0, src.length, items)
    }

    private fun fullIdent(): SyntaxNode? {
        val start = peek().start
        val parts = arrayListOf(ident() ?: return null)
        while (at(".") && peek(1).kind == 'i') { next(); parts += ident()!! }
        return node("full_ident", start, prevEnd, parts)
    }

    private fun pkg(): SyntaxNode {
        val start = next().start
        val name = fullIdent()
        skip()
        return node("package", start, prevEnd, listOfNotNull(name))
    }

    private fun import(): SyntaxNode {
        val start = next().start
        if ((at("public") || at("weak")) && peek(1).kind == 's') next()
        val path = if (peek().kind == 's') next().let { t ->
            val contentEnd = if (t.closed) t.end - 1 else t.end
            val content = if (contentEnd > t.start + 1) listOf(node("string_content", t.start + 1, contentEnd)) else emptyList()
            node("string", t.start, t.end, content)
        } else null
        skip()
        return node("import", start, prevEnd, listOfNotNull(path), listOf("path"))
    }

    /** A written message or enum type name: `Foo`, `Outer.Inner`, `.pkg.Foo`. */
    private fun typeRef(): SyntaxNode? {
        val start = peek().start
        if (peek().kind != 'i' && !(at(".") && peek(1).kind == 'i')) return null
        accept(".")
        val parts = arrayListOf(ident()!!)
        while (at(".") && peek(1).kind == 'i') { next(); parts += ident()!! }
        return node("message_or_enum_type", start, prevEnd, parts)
    }

    /** A field's `type`: a scalar keyword, or a `message_or_enum_type` inside it. */
    private fun fieldType(): SyntaxNode? {
        val t = peek()
        if (t.kind == 'i' && t.text in SCALARS && !at(".", 1)) return next().let { node("type", it.start, it.end) }
        return typeRef()?.let { node("type", t.start, prevEnd, listOf(it)) }
    }

    private fun message(): SyntaxNode {
        val start = next().start
        val name = named("message_name")
        val body = if (at("{")) messageBody() else null
        return node("message", start, prevEnd, listOfNotNull(name, body))
    }

    private fun messageBody(): SyntaxNode {
        val start = next().start
        val items = ArrayList<SyntaxNode>()
        while (!ended()) {
            val item = when {
                at(";") -> { next(); null }
                decl("message") -> message()
                decl("enum") -> enum()
                decl("oneof") -> oneof()
                at("extend") -> extend()
                at("option") -> simple("option")
                at("reserved") -> simple("reserved")
                at("extensions") -> simple("extensions")
                else -> field("field")
            }
            if (item != null) items += item
        }
        accept("}")
        return node("message_body", start, prevEnd, items)
    }

    /** A field, `map<K, V>` field or proto2 group; [type] is "field" or "oneof_field". */
    private fun field(type: String): SyntaxNode? {
        val start = peek().start
        while (peek().text in LABELS && peek().kind == 'i' && (peek(1).kind == 'i' || at(".", 1))) next()
        if (at("map") && at("<", 1)) {
            next(); next()
            val key = leaf("key_type", 'i')
            accept(",")
            val value = fieldType()
            accept(">")
            val name = ident()
            val number = if (accept("=")) leaf("field_number", 'n') else null
            skip()
            return node("map_field", start, prevEnd, listOfNotNull(key, value, name, number))
        }
        if (at("group") && peek(1).kind == 'i' && at("=", 2)) {
            next()
            val name = ident()
            next()
            val number = leaf("field_number", 'n')
            if (at("[")) while (peek().kind != 'E' && next().text != "]") Unit
            val body = if (at("{")) messageBody() else null
            return node("group", start, prevEnd, listOfNotNull(name, number, body))
        }
        val fieldType = fieldType()
        val name = if (fieldType != null) ident() else null
        if (name == null) { skip(); return null }
        val number = if (accept("=")) leaf("field_number", 'n') else null
        skip()
        return node(type, start, prevEnd, listOfNotNull(fieldType, name, number))
    }

    private fun oneof(): SyntaxNode {
        val start = next().start
        val name = ident()
        val items = ArrayList<SyntaxNode>()
        next()
        while (!ended()) {
            val item = when {
                at(";") -> { next(); null }
                at("option") -> simple("option")
                else -> field("oneof_field")
            }
            if (item != null) items += item
        }
        accept("}")
        return node("oneof", start, prevEnd, listOfNotNull(name) + items)
    }

    private fun enum(): SyntaxNode {
        val start = next().start
        val name = named("enum_name")
        val body = if (at("{")) enumBody() else null
        return node("enum", start, prevEnd, listOfNotNull(name, body))
    }

    private fun enumBody(): SyntaxNode {
        val start = next().start
        val items = ArrayList<SyntaxNode>()
        while (!ended()) {
            val item = when {
                peek().kind == 'i' && at("=", 1) -> {
                    val fieldStart = peek().start
                    val value = ident()!!
                    next()
                    val numberStart = peek().start
                    accept("-")
                    val number = if (peek().kind == 'n') next().let { node("int_lit", numberStart, it.end) } else null
                    skip()
                    node("enum_field", fieldStart, prevEnd, listOfNotNull(value, number))
                }
                at(";") -> { next(); null }
                at("option") -> simple("option")
                at("reserved") -> simple("reserved")
                else -> { skip(); null }
            }
            if (item != null) items += item
        }
        accept("}")
        return node("enum_body", start, prevEnd, items)
    }

    private fun service(): SyntaxNode {
        val start = next().start
        val items = ArrayList<SyntaxNode>()
        named("service_name")?.let { items += it }
        next()
        while (!ended()) {
            when {
                at("rpc") -> items += rpc()
                at("option") -> items += simple("option")
                at(";") -> next()
                else -> skip()
            }
        }
        accept("}")
        return node("service", start, prevEnd, items)
    }

    private fun rpc(): SyntaxNode {
        val start = next().start
        val items = ArrayList<SyntaxNode>()
        named("rpc_name")?.let { items += it }
        for (keyword in listOf(null, "returns")) {
            if (keyword != null && !accept(keyword)) break
            if (!accept("(")) break
            if (at("stream") && !at(")", 1)) next()
            typeRef()?.let { items += it }
            accept(")")
        }
        if (at("{")) {
            next()
            while (!ended()) {
                when {
                    at("option") -> items += simple("option")
                    at(";") -> next()
                    else -> skip()
                }
            }
            accept("}")
        } else {
            accept(";")
        }
        return node("rpc", start, prevEnd, items)
    }

    private fun extend(): SyntaxNode {
        val start = next().start
        val target = typeRef()
        val body = if (at("{")) messageBody() else null
        return node("extend", start, prevEnd, listOfNotNull(target, body))
    }

    companion object {
        val LABELS = setOf("optional", "required", "repeated")
        val SCALARS = setOf(
            "double", "float", "int32", "int64", "uint32", "uint64", "sint32", "sint64",
            "fixed32", "fixed64", "sfixed32", "sfixed64", "bool", "string", "bytes",
        )
    }
}
