/*
 * Runs read_declaration through Main's command handling over a temporary C++ workspace and
 * compares the exact answers and error messages. workspace writes the files and returns a Main
 * that each test closes with use. The tool helper turns the result into its text, or into "error:
 * " plus the error value of the map returned otherwise. One test starts the program in a separate
 * JVM to watch its standard error.
 */
package tool

import app.navigation.Main
import com.altatix.ai.agent.ToolResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** `tool read_declaration JSON` from the program's start, over clangd on a small C++ workspace. */
class ReadDeclarationToolTest {
    @TempDir
    lateinit var ws: Path

    private fun workspace(): Main {
        val files = mapOf(
            "compile_flags.txt" to "-std=c++17\n",
            "widget.h" to "#pragma once\n\n/// A rectangle on the screen.\nclass Widget {\npublic:\n  /** Changes the size. */\n" +
                "  void resize(int width, int height);\n  int width_ = 0;\n};\n",
            "big.h" to "#pragma once\n\nstruct Engine {\n" + (1..70).joinToString("") { "  int step$it(int x) {\n    return x + $it;\n  }\n" } + "};\n",
            "main.cpp" to "#include <stdio.h>\n#include \"widget.h\"\n#include \"big.h\"\n\nint main() {\n  Widget w;\n  w.resize(1, 2);\n" +
                "  Engine e;\n  FILE* out = stdout;\n  return e.step2(w.width_) + undefined_name;\n}\n" +
                "int add(int a, int b) { return a + b; }\nint three() { return add(1, 2); }\n",
        )
        files.forEach { (name, text) -> Files.writeString(ws.resolve(name), text) }
        return Main(ws)
    }

    /**
     * Any result that is not a ToolResult is cast to a map, and its error value is read.
     */
    private fun Main.tool(json: String): String = when (val answer = run(listOf("tool", "read_declaration", json))) {
        is ToolResult -> answer.text
        else -> "error: " + (answer as Map<*, *>)["error"]
    }

    @Test
    fun `a type is read with its doc comment, a member whole`() = workspace().use { main ->
        assertEquals(
            "Widget (class) is declared in widget.h, lines 3-9.\n     3  /// A rectangle on the screen.\n     4  class Widget {\n" +
                "     5  public:\n     6    /** Changes the size. */\n     7    void resize(int width, int height);\n     8    int width_ = 0;\n     9  };",
            main.tool("""{"name": "Widget"}"""),
        )
        // The member comes with its own doc comment, not the class's.
        assertEquals(
            "resize (method) is declared in widget.h, lines 6-7.\n     6    /** Changes the size. */\n     7    void resize(int width, int height);",
            main.tool("""{"name": "Widget.resize"}"""),
        )
    }

    @Test
    fun `a type longer than 200 lines comes as an outline`() = workspace().use { main ->
        val text = main.tool("""{"name": "Engine"}""")
        assertTrue(text.startsWith("Engine (struct) is declared in big.h, lines 3-214: 212 lines"), text)
        // Each member shows only its first line: step1 at 4, step2 at 7, step70 at 4 + 69 × 3 =
        // 211.
        assertTrue(text.contains("     3  struct Engine {\n  …\n     4    int step1(int x) {\n     7    int step2(int x) {\n"), text)
        assertTrue(text.contains("   211    int step70(int x) {\n   214  };"), text)
    }

    @Test
    fun `a given use is followed, into a system header too`() = workspace().use { main ->
        val member = main.tool("""{"name": "Engine.step2", "file": "main.cpp", "line": 8}""")
        assertTrue(member.startsWith("step2 (method) is declared in big.h, lines 7-9."), member)
        val external = main.tool("""{"name": "FILE", "file": "main.cpp", "line": 9}""")
        assertTrue(external.startsWith("FILE (typedef) is declared in "), external)
        assertTrue(external.contains("(a library's source, read-only)") && external.contains("typedef struct _IO_FILE FILE;"), external)
    }

    @Test
    fun `a name whose first use in the file is its declaration is read there`() = workspace().use { main ->
        assertEquals("add (function) is declared in main.cpp, lines 12-12.\n    12  int add(int a, int b) { return a + b; }",
            main.tool("""{"name": "add", "file": "main.cpp"}"""))
    }

    @Test
    fun `the program prints nothing on standard error`() {
        // Reuses the running JVM's executable and class path. Standard output is discarded so that
        // it cannot block the child. The "{}" arguments hold no name, so the program takes its
        // error path.
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.navigation.MainKt", "$ws", "tool", "read_declaration", "{}")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        assertEquals("", process.errorStream.bufferedReader().readText())
    }

    @Test
    fun `the tool says what it cannot read`() = workspace().use { main ->
        assertEquals("error: name is required.", main.tool("""{"file": "main.cpp"}"""))
        assertTrue(main.tool("""{"name": "Gadget"}""").startsWith("error: \"Gadget\" is not written anywhere in this project's code"))
        val unknown = main.tool("""{"name": "undefined_name"}""")
        assertTrue(unknown.startsWith("error: The language server could not follow \"undefined_name\" from its uses in this project."), unknown)
    }
}
