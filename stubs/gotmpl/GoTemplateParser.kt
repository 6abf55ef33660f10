// Stand-in for a tree-sitter Go-template ("gotmpl") grammar, which no package serves: a small
// hand-written parser that builds the node types, fields and links TemplateIndex reads. Names follow
// the public tree-sitter-go-template grammar, with two differences TemplateIndex expects: the
// `range $i, $e := …` declaration (range_variable_definition) sits in its range_action's `range`
// field, and `a | b | c` is one flat chained_pipeline. Offsets are UTF-8 bytes. Only named nodes are
// built; text outside actions and comments are left out. It never throws on half-typed text: an
// unreadable action becomes an ERROR node, an unclosed block ends at end of file, a stray
// {{end}} or {{else}} is ignored, and an unclosed action ends where the next `{{` starts.
package stubs.gotmpl

import app.navigation.SyntaxNode
import app.navigation.SyntaxTree

object GoTemplateParser {
    fun parse(text: String): SyntaxTree = Parser(text).run()
}

private enum class T { FIELD, DOT, VARIABLE, IDENT, STRING, RAW, CHAR, NUMBER, PIPE, LPAREN, RPAREN, DECLARE, ASSIGN, COMMA, BAD }

/** A token of an action; [start] and [end] are String indices. */
private class Token(val kind: T, val start: Int, val end: Int)

/** One action, from its `{{` through its `}}` (or where it breaks off), with its tokens. */
private class Action(val start: Int, val end: Int, val tokens: List<Token>, text: String) {
    val keyword: String? = tokens.firstOrNull()?.takeIf { it.kind == T.IDENT }?.let { text.substring(it.start, it.end) }
}

private class ParseError : Exception()

private val OPERANDS = setOf(T.FIELD, T.DOT, T.VARIABLE, T.IDENT, T.STRING, T.RAW, T.CHAR, T.NUMBER, T.LPAREN)
private val LITERALS = mapOf(T.STRING to "interpreted_string_literal", T.RAW to "raw_string_literal", T.CHAR to "rune_literal")

/** Splits [text] into its actions; comments `{{/* … */}}` are skipped. */
private fun lex(text: String): List<Action> {
    val actions = ArrayList<Action>()
    var pos = 0
    while (true) {
        val open = text.indexOf("{{", pos)
        if (open < 0) break
        var i = open + 2
        // "{{- " trims the text before; "{{-3" is the number -3.
        if (text.startsWith("-", i) && text.getOrNull(i + 1)?.isWhitespace() == true) i++
        val first = (i until text.length).firstOrNull { !text[it].isWhitespace() } ?: text.length
        if (text.startsWith("/*", first)) {
            val close = text.indexOf("*/", first + 2)
            val delim = if (close < 0) -1 else text.indexOf("}}", close + 2)
            pos = if (delim < 0) text.length else delim + 2
            continue
        }
        val tokens = ArrayList<Token>()
        var end: Int
        while (true) {
            while (i < text.length && text[i].isWhitespace()) i++
            end = when {
                i >= text.length -> text.length
                text.startsWith("}}", i) -> i + 2
                // " -}}" trims the text after.
                text.startsWith("-}}", i) && text[i - 1].isWhitespace() -> i + 3
                text.startsWith("{{", i) -> i
                else -> -1
            }
            if (end >= 0) break
            tokens += token(text, i).also { i = it.end }
        }
        actions += Action(open, end, tokens, text)
        pos = end
    }
    return actions
}

private fun token(text: String, i: Int): Token {
    val c = text[i]
    val next = text.getOrNull(i + 1) ?: ' '
    fun word(from: Int): Int {
        var k = from
        while (k < text.length && (text[k].isLetterOrDigit() || text[k] == '_')) k++
        return k
    }
    return when {
        c == '.' && (next.isLetter() || next == '_') -> Token(T.FIELD, i, word(i + 1))
        c.isDigit() || ((c == '-' || c == '+' || c == '.') && next.isDigit()) -> {
            var k = i + 1
            while (k < text.length && (text[k].isLetterOrDigit() || text[k] in "._" ||
                    (text[k] in "+-" && text[k - 1] in "eEpP"))) k++
            Token(T.NUMBER, i, k)
        }
        c == '.' -> Token(T.DOT, i, i + 1)
        c == '$' -> Token(T.VARIABLE, i, word(i + 1))
        c.isLetter() || c == '_' -> Token(T.IDENT, i, word(i))
        c == '"' || c == '\'' -> {
            // An unterminated string or rune is a bad token of its quote alone.
            var k = i + 1
            while (k < text.length && text[k] != c && text[k] != '\n') k += if (text[k] == '\\') 2 else 1
            if (k < text.length && text[k] == c) Token(if (c == '"') T.STRING else T.CHAR, i, k + 1) else Token(T.BAD, i, i + 1)
        }
        c == '`' -> text.indexOf('`', i + 1).let { if (it < 0) Token(T.BAD, i, i + 1) else Token(T.RAW, i, it + 1) }
        c == ':' && next == '=' -> Token(T.DECLARE, i, i + 2)
        else -> Token(
            when (c) { '|' -> T.PIPE; '(' -> T.LPAREN; ')' -> T.RPAREN; ',' -> T.COMMA; '=' -> T.ASSIGN; else -> T.BAD },
            i, i + 1,
        )
    }
}

private class Parser(private val text: String) {
    private val actions = lex(text)
    private var next = 0

    /** UTF-8 byte offset of every String index, plus the end. */
    private val bytes = IntArray(text.length + 1).also { offsets ->
        var n = 0
        for (k in text.indices) {
            offsets[k] = n
            val c = text[k]
            n += when {
                c < '\u0080' -> 1
                c < '\u0800' -> 2
                Character.isHighSurrogate(c) -> 4
                Character.isLowSurrogate(c) -> 0
                else -> 3
            }
        }
        offsets[text.length] = n
    }

    fun run(): SyntaxTree {
        val items = ArrayList<SyntaxNode>()
        // A stray {{else}} or {{end}} ends items() and is passed over.
        while (next < actions.size) items += items().first
        return SyntaxTree(text, SyntaxNode("template", 0, bytes[text.length], true, false, items, items.map { null }))
    }

    private fun node(type: String, start: Int, end: Int, children: List<SyntaxNode> = emptyList(), fields: List<String?> = children.map { null }) =
        SyntaxNode(type, start, end, true, false, children, fields)

    private fun leaf(type: String, t: Token) = node(type, bytes[t.start], bytes[t.end])

    private fun error(a: Action) = node("ERROR", bytes[a.start], bytes[a.end])

    /** The actions up to an {{else}} or {{end}}, which is consumed and returned, or up to the end (null). */
    private fun items(): Pair<List<SyntaxNode>, Action?> {
        val nodes = ArrayList<SyntaxNode>()
        while (next < actions.size) {
            val action = actions[next++]
            when (action.keyword) {
                "else", "end" -> return nodes to action
                "define", "block", "range", "with", "if" -> nodes += block(action)
                else -> nodes += try {
                    Cursor(action).simple()
                } catch (e: ParseError) {
                    error(action)
                }
            }
        }
        return nodes to null
    }

    private fun block(a: Action): SyntaxNode {
        val kind = a.keyword!!
        val children = ArrayList<SyntaxNode>()
        val fields = ArrayList<String?>()
        fun add(field: String?, nodes: List<SyntaxNode>) = nodes.forEach { children += it; fields += field }
        val header = Cursor(a)
        header.take()
        try {
            when (kind) {
                "define" -> add("name", listOfNotNull(header.name()))
                "block" -> {
                    add("name", listOfNotNull(header.name()))
                    if (!header.atEnd) add("argument", listOf(header.pipeline()))
                }
                "range" -> add("range", listOf(header.pipeline()))
                else -> add("condition", listOf(header.pipeline()))
            }
            header.done()
        } catch (e: ParseError) {
            add(null, listOf(error(a)))
        }
        val branching = kind == "if" || kind == "with"
        val (body, first) = items()
        add(if (branching) "consequence" else "body", body)
        var stop = first
        while (stop != null && stop.keyword == "else") {
            val elseAction: Action = stop
            val rest = Cursor(elseAction)
            rest.take()
            val field = when {
                !branching && kind != "range" -> "body" // an {{else}} in a define or block is stray
                rest.atEnd || kind == "range" -> "alternative"
                else -> {
                    // {{else if X}} / {{else with X}}: a further condition whose branch is an option.
                    rest.skipKeyword()
                    add("condition", listOf(try { rest.pipeline().also { rest.done() } } catch (e: ParseError) { error(elseAction) }))
                    "option"
                }
            }
            val (nodes, end) = items()
            add(field, nodes)
            stop = end
        }
        return node("${kind}_action", bytes[a.start], bytes[stop?.end ?: text.length], children, fields)
    }

    /** Reads the tokens of one action. */
    private inner class Cursor(private val action: Action) {
        private val tokens = action.tokens
        private var i = 0
        val atEnd: Boolean get() = i >= tokens.size

        fun peek(at: Int = 0): Token? = tokens.getOrNull(i + at)
        fun take(): Token = tokens.getOrNull(i++) ?: throw ParseError()
        fun done() { if (!atEnd) throw ParseError() }
        fun skipKeyword() { if (peek()?.let { text.substring(it.start, it.end) } in setOf("if", "with")) i++ }

        /** A string literal naming a template, or null. */
        fun name(): SyntaxNode? = peek()?.takeIf { it.kind == T.STRING || it.kind == T.RAW }?.let { leaf(LITERALS.getValue(take().kind), it) }

        /** An action that opens no block: template, break, continue or a pipeline. */
        fun simple(): SyntaxNode {
            val result = when (action.keyword) {
                "break", "continue" -> {
                    take()
                    node("${action.keyword}_action", bytes[action.start], bytes[action.end])
                }
                "template" -> {
                    take()
                    val name = name()
                    val argument = if (atEnd) null else pipeline()
                    node("template_action", bytes[action.start], bytes[action.end], listOfNotNull(name, argument),
                        listOfNotNull(name?.let { "name" }, argument?.let { "argument" }))
                }
                else -> pipeline()
            }
            done()
            return result
        }

        /** `$x := P`, `$x = P`, `$i, $e := P` or a plain pipeline. */
        fun pipeline(): SyntaxNode {
            if (peek()?.kind == T.VARIABLE) {
                val op = peek(1)?.kind
                if (op == T.DECLARE || op == T.ASSIGN) {
                    val variable = leaf("variable", take())
                    take()
                    val value = stages()
                    return node(if (op == T.DECLARE) "variable_definition" else "assignment", variable.startByte, value.endByte,
                        listOf(variable, value), listOf("variable", "value"))
                }
                if (op == T.COMMA && peek(2)?.kind == T.VARIABLE && peek(3)?.kind == T.DECLARE) {
                    val index = leaf("variable", take())
                    take()
                    val element = leaf("variable", take())
                    take()
                    val value = stages()
                    return node("range_variable_definition", index.startByte, value.endByte,
                        listOf(index, element, value), listOf("index", "element", "range"))
                }
            }
            return stages()
        }

        private fun stages(): SyntaxNode {
            val stages = mutableListOf(command())
            while (peek()?.kind == T.PIPE) {
                take()
                stages += command()
            }
            return stages.singleOrNull() ?: node("chained_pipeline", stages.first().startByte, stages.last().endByte, stages)
        }

        /** A single operand, or a function or method call with its arguments. */
        private fun command(): SyntaxNode {
            val operands = ArrayList<SyntaxNode>()
            while (peek()?.kind in OPERANDS) operands += operand()
            val first = operands.firstOrNull() ?: throw ParseError()
            val function = first.type == "identifier"
            if (operands.size == 1 && !function) return first
            val arguments = operands.drop(1).takeIf { it.isNotEmpty() }
                ?.let { node("argument_list", it.first().startByte, it.last().endByte, it) }
            return node(if (function) "function_call" else "method_call", first.startByte, operands.last().endByte,
                listOfNotNull(first, arguments), listOf(if (function) "function" else "method", "arguments"))
        }

        /** One term, followed by any `.field` written right after it. */
        private fun operand(): SyntaxNode {
            val t = take()
            var end = t.end
            var term = when (t.kind) {
                T.FIELD -> node("field", bytes[t.start], bytes[t.end], listOf(node("identifier", bytes[t.start + 1], bytes[t.end])), listOf("name"))
                T.DOT -> leaf("dot", t)
                T.VARIABLE -> leaf("variable", t)
                T.IDENT -> text.substring(t.start, t.end).let { leaf(if (it in setOf("true", "false", "nil")) it else "identifier", t) }
                T.NUMBER -> leaf("number_literal", t)
                T.LPAREN -> {
                    val inner = pipeline()
                    val close = take().takeIf { it.kind == T.RPAREN } ?: throw ParseError()
                    end = close.end
                    node("parenthesized_pipeline", bytes[t.start], bytes[close.end], listOf(inner))
                }
                else -> LITERALS[t.kind]?.let { leaf(it, t) } ?: throw ParseError()
            }
            while (peek()?.let { it.kind == T.FIELD && it.start == end } == true) {
                val f = take()
                end = f.end
                term = node("selector_expression", term.startByte, bytes[f.end],
                    listOf(term, node("field_identifier", bytes[f.start + 1], bytes[f.end])), listOf("operand", "field"))
            }
            return term
        }
    }
}
