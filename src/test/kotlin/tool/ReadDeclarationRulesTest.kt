/*
 * Drives ReadDeclarationTool directly with three collaborators. A NavigationApi object answers
 * every navigate call with target and records the request. A whole-word search over the files map
 * records each name it is asked for. A reader returns text from the same map. Each test sends JSON
 * arguments through call, or through failure when a ToolError is expected, and checks the returned
 * text, the names searched and the positions sent to navigate. Tests that change target or files
 * do so before calling, since each call reads the current values.
 */
package tool

import app.navigation.NavigationApi
import app.navigation.ReadDeclarationTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolError
import com.altatix.client.Json
import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.UsagesResponse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The tool's own rules, over a stand-in server that always leads to [target] in [files]. */
class ReadDeclarationRulesTest {
    private val files = mutableMapOf(
        "main.cpp" to "#include \"w.h\"\nint main() {\n  WidgetFactory f; Widget w;\n  w.resize(1);\n}\n",
        "w.h" to "// The widget.\nclass Widget {\npublic:\n  /// Resizes it.\n  void resize(int w);\n};\n",
    )
    /**
     * This is the only target navigate returns; its boolean is false here and true for notes.txt
     * below, where the answer calls the file a library's source.
     */
    private var target = NavigationTargetResponse("w.h", 1, 6, 1, 12, false, "w.h")
    private val asked = mutableListOf<String>()
    private val requests = mutableListOf<NavigationRequest>()

    private val server = object : NavigationApi {
        override suspend fun navigate(navigationRequest: NavigationRequest) =
            NavigationResponse("resolved", listOf(target)).also { requests += navigationRequest }
        override suspend fun readFileText(path: String) = FileTextResponse(path, files.getValue(path), "cpp".takeUnless { path.endsWith(".txt") })
        override suspend fun findDeclaration(navigationRequest: NavigationRequest): NavigationResponse = TODO("unused")
        override suspend fun findImplementations(navigationRequest: NavigationRequest): NavigationResponse = TODO("unused")
        override suspend fun findSuperMethods(navigationRequest: NavigationRequest): NavigationResponse = TODO("unused")
        override suspend fun getHierarchy(hierarchyRequest: HierarchyRequest): HierarchyResponse = TODO("unused")
        override suspend fun expandHierarchy(hierarchyExpandRequest: HierarchyExpandRequest): HierarchyResponse = TODO("unused")
        override suspend fun findUsages(navigationRequest: NavigationRequest): UsagesResponse = TODO("unused")
        override suspend fun findReferences(navigationRequest: NavigationRequest): UsagesResponse = TODO("unused")
    }

    /**
     * The search matches each line against `\bname\b` and reports the path with a one-line,
     * 1-based range; for example, Widget gives main.cpp 3..3 and w.h 2..2. The last lambda reads
     * text from the map and gives null for unknown paths.
     */
    private val tool = ReadDeclarationTool(server, { name ->
        asked += name
        files.flatMap { (path, text) -> text.lines().withIndex().filter { Regex("\\b$name\\b") in it.value }.map { path to (it.index + 1..it.index + 1) } }
    }) { files[it] }

    /**
     * Parses the JSON into a ToolCall and runs the suspending execute to completion.
     */
    private fun call(json: String): String = runBlocking { tool.execute(ToolCall(Json.mapper.readTree(json))).text }
    private fun failure(json: String): String = assertThrows<ToolError> { call(json) }.message!!

    @Test
    fun `names split into a type and a member only after a capitalised type`() {
        val member = call("""{"name": "Widget.resize()"}""")
        assertTrue(member.startsWith("resize (method) is declared in w.h, lines 4-5."), member)
        assertTrue(member.contains("     4    /// Resizes it.\n     5    void resize(int w);"), member)
        failure("""{"name": "kotlin.text.isBlank"}""")
        failure("""{"name": "Map.Entry"}""")
        // asked records the word that was searched: for Widget.resize() it is the type, and for
        // the other two it is the last segment. Neither of those words is in the files, so both
        // calls fail.
        assertEquals(listOf("Widget", "isBlank", "Entry"), asked)
        assertTrue(failure("""{"name": " . "}""").contains("names nothing to read"))
        assertTrue(failure("""{"file": "main.cpp"}""").startsWith("name is required."))
        assertTrue(failure("""{"name": "Gadget"}""").contains("is not written anywhere"))
    }

    @Test
    fun `a use is looked for as a whole word within the given line, else the whole file`() {
        call("""{"name": "Widget", "file": "main.cpp", "line": 3}""")
        call("""{"name": "Widget", "file": "main.cpp"}""")
        // "four" is not a number, so the whole file is searched and resize is found at (3, 4).
        call("""{"name": "resize", "file": "main.cpp", "line": "four"}""")
        assertEquals(listOf(2 to 19, 2 to 19, 3 to 4), requests.map { it.line to it.character })
        // Each request carries the full text of the file the use was found in.
        assertEquals("#include \"w.h\"", requests.first().text!!.lines().first())
        val missing = failure("""{"name": "Widget", "file": "main.cpp", "line": 4}""")
        assertTrue(missing.startsWith("The language server could not follow \"Widget\" from main.cpp:4."), missing)
        assertEquals(3, requests.size)
    }

    @Test
    fun `a long type comes as an outline, a long declaration as its first line`() {
        val members = (1..120).joinToString("\n") { "  void m$it();\n" }
        files["big.h"] = "/** Big. */\nclass Big {\npublic:\n$members};\n"
        target = NavigationTargetResponse("big.h", 1, 6, 1, 9, false, "big.h")
        val outline = call("""{"name": "Big"}""")
        assertTrue(outline.startsWith("Big (class) is declared in big.h, lines 1-243: 243 lines"), outline)
        // The outline shows the header through `public:`, an ellipsis, and then each member's line
        // under its own number: m1 at 4, m2 at 6.
        assertTrue(outline.contains("     1  /** Big. */\n     2  class Big {\n     3  public:\n  …\n     4    void m1();\n     6    void m2();"), outline)
        assertTrue(outline.endsWith("   243  };\n\nNext: read_declaration with name `Big.member` reads one member whole."), outline)

        // 242 lines with no members: the header has no line count, unlike the outline form.
        files["plain.h"] = "struct Plain {\n" + "\n".repeat(240) + "};\n"
        target = NavigationTargetResponse("plain.h", 0, 7, 0, 12, false, "plain.h")
        assertTrue(call("""{"name": "Plain"}""").startsWith("Plain (struct) is declared in plain.h, lines 1-242.\n"))

        // 1 + 3000 + 1 = 3002 lines.
        files["long.cpp"] = "int Long() {\n" + "  step();\n".repeat(3000) + "}\n"
        target = NavigationTargetResponse("long.cpp", 0, 4, 0, 8, false, "long.cpp")
        val long = call("""{"name": "Long"}""")
        assertTrue(long.endsWith("3002 lines, too long to read here; only its first line is shown.\n     1  int Long() {"), long)

        files["notes.txt"] = (1..60).joinToString("\n") { "line $it" }
        target = NavigationTargetResponse("notes.txt", 29, 0, 29, 4, true, "notes.txt")
        val excerpt = call("""{"name": "Widget"}""")
        assertTrue(excerpt.contains("(a library's source, read-only) at line 30") && excerpt.endsWith("    50  line 50"), excerpt)
        assertFalse(excerpt.contains("line 9\n"))
    }
}
