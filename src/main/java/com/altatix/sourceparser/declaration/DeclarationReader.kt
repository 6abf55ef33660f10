package com.altatix.sourceparser.declaration

import app.navigation.SyntaxNode
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.usage.UsagePlace

/**
 * A declaration as read from its source; lines are 1-based. [startLine] includes the doc comment
 * and annotations, [nameLine] holds the name; [members] outline a type.
 */
data class Declaration(
    val name: String,
    val kind: String,
    val isType: Boolean,
    val startLine: Int,
    val endLine: Int,
    val nameLine: Int,
    val members: List<DeclaredMember>,
)

/** One member of a type: the 1-based line of its name and that line's text. */
data class DeclaredMember(val line: Int, val signature: String)

/** Reads the declaration at a place of a C/C++, Java or Kotlin source; null for other languages. */
object DeclarationReader {

    /** The declaration whose name is at [place] (null elsewhere); [language] if given, else [label]'s extension, says how to read it. */
    fun read(label: String, text: String, place: UsagePlace, language: Language?): Declaration? {
        val source = SourceDeclarations.parse(label, text, language) ?: return null
        return source.declarationAt(place, named = true)?.let { describe(source, it) }
    }

    /** The member [memberName] of the type declared at [place]. */
    fun read(label: String, text: String, place: UsagePlace, memberName: String, language: Language?): Declaration? {
        val source = SourceDeclarations.parse(label, text, language) ?: return null
        val type = source.declarationAt(place, named = true) { it.isScope } ?: return null
        val member = type.members.firstOrNull { it.name == memberName }
            // A member defined out of line (C++ `Widget::resize`) in the same source.
            ?: source.declarations.firstOrNull { it.name == memberName && it.scope?.substringAfterLast("::") == type.name }
            ?: return null
        return describe(source, member)
    }

    private fun describe(source: ParsedSource, decl: Decl): Declaration {
        val lines = source.text.lines()
        val nameLine = source.line(decl.nameNode.startByte) + 1
        // One row per line; a Kotlin primary constructor's properties sit on the type's own line.
        val members = decl.members.map { source.line(it.nameNode.startByte) + 1 }
            .distinct()
            .filter { it != nameLine }
            .map { DeclaredMember(it, lines[it - 1].trimEnd()) }
        return Declaration(
            name = decl.name,
            kind = decl.kind,
            isType = decl.isType,
            startLine = source.line(docStart(source, decl.outer)) + 1,
            endLine = source.line((decl.outer.endByte - 1).coerceAtLeast(decl.outer.startByte)) + 1,
            nameLine = nameLine,
            members = members,
        )
    }

    /**
     * Where [node] starts with the comments right above it (each starting its own line, at most a line
     * break apart). Found by position: a Kotlin KDoc may be parsed inside the node before.
     */
    private fun docStart(source: ParsedSource, node: SyntaxNode): Int {
        val comments = source.tree.root.descendants().filter { it.type.endsWith("comment") }.toList()
        var start = node.startByte
        while (true) {
            val comment = comments.lastOrNull { it.endByte <= start } ?: return start
            val between = source.tree.slice(comment.endByte, start)
            val lineStart = source.byteOf(UsagePlace(source.line(comment.startByte), 0))
            if (between.isNotBlank() || between.count { it == '\n' } > 1 || source.tree.slice(lineStart, comment.startByte).isNotBlank()) return start
            start = comment.startByte
        }
    }
}
