package app.navigation

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolError
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.declaration.Declaration
import com.altatix.sourceparser.declaration.DeclarationReader
import com.altatix.sourceparser.declaration.DeclaredMember
import com.altatix.sourceparser.usage.UsagePlace

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import kotlin.ranges.IntRange

import kotlinx.coroutines.withContext

import tools.jackson.databind.JsonNode

/**
 * Reads the declaration of a type, function or property – in a library, the SDK or the standard library included – by
 * following one of its uses in the project with the language server and reading the declaration from the file it
 * leads to.
 */
class ReadDeclarationTool(
    private val client: NavigationApi,
    /** Lines the name is written on, in a project file as a 1-based closed [IntRange]. */
    private val findUsages: suspend (String) -> List<Pair<String, IntRange>>,
    private val readFile: suspend (String) -> String?,
) : AgentTool {

    override val name = "read_declaration"

    override val title = "Reading a declaration"

    override val description =
        "Read how a type, function or property is declared where it comes from: a library, the SDK or the language's " +
            "standard library included, at the version this project uses (the language's own server follows a use of it " +
            "there). Give `name` (`DeepRecursiveFunction`, `ArrayList`, `Owner.member` for one member) and, when you " +
            "know one, the `file` and `line` of a use. Returns the declaration with its doc comment; a long type comes " +
            "as its header and its members' signatures. For the project's own code, read_code reads it faster."

    override val schema = JsonObjectSchema.builder()
        .addStringProperty(
            "name",
            "The name: `Type`, `function`, or `Type.member` for one member of a type."
        )
        .addStringProperty("file", "A project file where it is used, when you know one.")
        .addIntegerProperty("line", "The 1-based line of that use in the file.")
        .required("name")
        .build()

    override val effect = ToolEffect.READ

    override val concurrencySafe = true

    override suspend fun execute(call: ToolCall): ToolResult {
        val args = call.arguments

        val typeAndName = textArgument(args, "name")
            ?: throw buildError("name is required.")
        val parsed = parseName(typeAndName)
            ?: throw buildError(
                "\"$typeAndName\" names nothing to read.",
                hint = "give the name of a type, function or member, such as `ArrayList.add`."
            )
        val (typeName, memberName) = parsed

        val onFile = textArgument(args, "file")
        // A `line` that is not a JSON number is ignored, which widens the search to the whole
        // file.
        val atLine = args["line"]?.takeIf { it.isNumber }?.asInt()

        val uses = if (onFile != null) {
            // With a file but no line, the whole file is searched. findUsage caps the range at the
            // file's length, so Int.MAX_VALUE never indexes past it.
            listOf(onFile to (atLine?.let { it..it } ?: (1..Int.MAX_VALUE)))
        } else {
            // At most six uses are tried, since each one costs a file read and a server request.
            findUsages(typeName).take(6)
        }
        if (uses.isEmpty()) {
            throw buildError(
                "\"$typeName\" is not written anywhere in this project's code, so there is no use to follow.",
                hint = "give the file and line of a use, or ask search_code."
            )
        }

        // Each use is tried in turn; the first one the server resolves is read.
        var problem: String? = null
        for ((path, range) in uses) {
            val source = readFile(path) ?: continue
            // The cursor goes on the type's name even for `Type.member`. The member is then picked
            // out of that type's declaration by its name.
            val place = findUsage(source, typeName, range) ?: continue
            val response = try {
                client.navigate(NavigationRequest(path, source, place.line, place.character))
            } catch (e: CodedException) {
                problem = e.message
                continue
            }
            if (response.status == "resolved" && response.targets.isNotEmpty()) {
                // Only the first target is read. The rest are only counted in the text.
                return readDeclaration(typeAndName, typeName, memberName, response.targets.first(), response.targets.size)
            }
            // A response without a message keeps the problem reported by an earlier use.
            problem = response.message ?: problem
        }

        val location = when {
            onFile != null -> onFile + (atLine?.let { ":$it" } ?: "")
            else -> "its uses in this project"
        }
        throw buildError(
            "The language server could not follow \"$typeName\" from $location.${problem?.let { " $it" } ?: ""}",
            hint = "it may be a name of the language itself; answer from what you know and say so."
        )
    }

    private suspend fun readDeclaration(
        typeAndName: String,
        typeName: String,
        memberName: String?,
        target: NavigationTargetResponse,
        targetCount: Int
    ): ToolResult {
        // Only a library's file is fetched from the server, and only that fetch gives a language.
        // A project file is read locally with no language. A failed fetch ends in the "could not
        // be read" error below.
        val fetched = if (target.external) {
            try {
                client.readFileText(target.path)
            } catch (e: CodedException) {
                null
            }
        } else {
            null
        }
        val language = fetched?.language?.let { Language.forName(it) }
        val source = (if (target.external) fetched?.text else readFile(target.path))
            ?: throw buildError("The declaration of \"$typeName\" is in ${target.label}, which could not be read.")
        val lines = source.lines()
        val place = UsagePlace(target.line, target.character)
        // Parsing runs on the IO dispatcher rather than the calling coroutine's.
        val declaration = withContext(IoDispatchers.dispatcher()) {
            if (memberName != null) {
                DeclarationReader.read(target.label, source, place, memberName, language)
            } else {
                DeclarationReader.read(target.label, source, place, language)
            }
        }

        val where = if (target.external) "${target.label} (a library's source, read-only)" else target.label
        val moreTargets = if (targetCount > 1) {
            " The server named ${targetCount - 1} more (overloads, or other declarations of it)."
        } else {
            ""
        }

        if (declaration == null) {
            // No syntax to read it by: say where, and give the text around, rather than refusing to answer.
            val from = (target.line + 1 - EXCERPT_CONTEXT).coerceAtLeast(1)
            val to = (target.line + 1 + EXCERPT_CONTEXT).coerceAtMost(lines.size)
            val text = "$typeAndName is declared in $where at line ${target.line + 1}. Its declaration could not be " +
                "read from the file's syntax, so these are lines $from-$to around it.$moreTargets\n" +
                numberLines(lines, from, to)
            return buildResult(text, typeAndName)
        }

        val spans = declaration.endLine - declaration.startLine + 1
        // A long type with no members falls through, and is shown whole up to
        // TOOL_RESULT_LINE_LIMIT.
        if (declaration.isType && spans > CLASS_LIMIT && declaration.members.isNotEmpty()) {
            val from = (declaration.members.first().line - 1).coerceAtLeast(declaration.nameLine)
            val outline = declaration.members.joinToString("\n", transform = ::memberLine)
            val text = "${declaration.name} (${declaration.kind}) is declared in $where, lines " +
                "${declaration.startLine}-${declaration.endLine}: $spans lines, longer than is read whole, so here are " +
                "its doc comment and header, then each of its ${declaration.members.size} members' first line. Their " +
                "bodies are left out.$moreTargets\n" +
                numberLines(lines, declaration.startLine, from) + "\n  …\n" +
                outline + "\n" +
                numberLines(lines, declaration.endLine, declaration.endLine)
            return buildResult(text, "${declaration.name} (outline)",
                next = "read_declaration with name `${declaration.name}.member` reads one member whole.")
        }
        // This catches anything not outlined above, such as a long function or a memberless type.
        if (spans > TOOL_RESULT_LINE_LIMIT) {
            // Too long to send whole: only the line with its name is shown.
            val text = "${declaration.name} is declared in $where, lines ${declaration.startLine}-" +
                "${declaration.endLine}: $spans lines, too long to read here; only its first line is shown.$moreTargets\n" +
                numberLines(lines, declaration.nameLine, declaration.nameLine)
            return buildResult(text, declaration.name)
        }

        val text = "${declaration.name} (${declaration.kind}) is declared in $where, lines " +
            "${declaration.startLine}-${declaration.endLine}.$moreTargets\n" +
            numberLines(lines, declaration.startLine, declaration.endLine)
        return buildResult(text, sourceLabel(declaration, target))
    }

    private fun sourceLabel(declaration: Declaration, target: NavigationTargetResponse): String =
        declaration.name + " · " + target.label.substringAfterLast('/')

    private fun memberLine(member: DeclaredMember): String =
        member.line.toString().padStart(6) + "  " + member.signature

    private fun buildResult(text: String, summary: String, next: String? = null): ToolResult {
        val suffix = next?.let { "\n\nNext: $it" }.orEmpty()
        return ToolResult.of(text + suffix, listOf(ToolOutput("summary", summary)))
    }

    private fun buildError(text: String, hint: String? = null): ToolError {
        val suffix = hint?.let { "\nNext: $it" }.orEmpty()
        return ToolError(text + suffix)
    }

    private fun textArgument(arguments: JsonNode, key: String): String? =
        arguments[key]?.takeUnless { it.isNull }?.asString()?.trim()?.takeIf { it.isNotBlank() }

    private companion object {
        /** A type declaration longer than this, in lines and with members, is shown as an outline rather than whole. */
        private const val CLASS_LIMIT = 200

        /** Lines shown on either side of a place the declaration could not be read from. */
        private const val EXCERPT_CONTEXT = 20

        /** The longest declaration read whole, in lines; a longer one shows only the line with its name. */
        private const val TOOL_RESULT_LINE_LIMIT = 3000

        /**
         * A name as written in a question – `ArrayList.add`, `String.format()` – split at its dots into the type's own
         * name and a member's, or null when there is nothing to read. A function's parentheses are left out. A member is
         * named only after a capitalised name: `ArrayList.add` is a member of a type, while `kotlin.text.isBlank` is read
         * by its last name alone.
         */
        fun parseName(typeAndName: String): Pair<String, String?>? {
            // Only a trailing empty "()" is removed. `format(x)` keeps its parentheses.
            val parts = typeAndName.trim()
                .removeSuffix("()")
                .split('.')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            val last = parts.last()
            val before = parts.getOrNull(parts.size - 2)
            // The checks only split when a lowercase name follows a capitalised one.
            // `ArrayList.add` gives ("ArrayList", "add"). `Map.Entry` gives ("Entry", null) and
            // `kotlin.text.isBlank` gives ("isBlank", null). first() cannot fail because empty
            // parts were filtered out.
            return if (before != null && before.first().isUpperCase() && !last.first().isUpperCase()) {
                before to last
            } else {
                last to null
            }
        }

        /** The place in [content] to put the cursor to follow a use of [name] within the 1-based lines [usage]. */
        fun findUsage(content: String, name: String, usage: IntRange): UsagePlace? {
            val lines = content.lines()
            // The range is clamped to the file. A range starting past the last line is empty, so
            // null is returned.
            for (lineNumber in usage.first.coerceAtLeast(1)..usage.last.coerceAtMost(lines.size)) {
                val line = lines[lineNumber - 1]
                val at = WordFinder.indexOfWord(line, name)
                // The first line holding the word wins, and its number is turned back to 0-based
                // for the server.
                if (at != null) return UsagePlace(lineNumber - 1, at)
            }
            return null
        }

        /**
         * The 1-based lines [first]..[last] of [lines], each with its number; numbers outside [lines] are left out.
         */
        fun numberLines(lines: List<String>, first: Int, last: Int): String =
            (first..last)
                .filter { it in 1..lines.size }
                .joinToString("\n") { "${it.toString().padStart(6)}  ${lines[it - 1]}" }
    }
}
