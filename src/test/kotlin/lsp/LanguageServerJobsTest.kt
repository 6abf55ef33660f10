/*
 * End-to-end tests of the language-server commands on one small C++ workspace. Files are written
 * once before all tests and shared through a single Main, so one server process serves the whole
 * class. Each test sends command words through run and checks the zero-based path:line:character
 * places or the rows it gets back. Some tests build a separate workspace of their own and close it
 * by use. The last test captures standard output to check the coded JSON errors that answer
 * prints.
 */
package lsp

import app.navigation.CodedException
import app.navigation.Main
import app.navigation.answer
import com.altatix.client.Json
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.HeaderSourceResponse
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.InactiveRegionsResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.UsagesResponse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** Each language-server job from the program's start on a small C++ workspace (one clangd-22 for the class). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LanguageServerJobsTest {
    /**
     * Set in start and shared by every test; the per-class lifecycle keeps it alive between them.
     */
    private lateinit var main: Main

    /**
     * Relative path to text. The shapes files give a three-level override chain of speak and size,
     * called from main and from a test file; walk.h gives a diamond and deep chains.
     */
    private val files = mapOf(
        "compile_flags.txt" to "-std=c++17\n-I.\n",
        "shapes.h" to """
            |#pragma once
            |#include <string>
            |
            |class Base {
            |public:
            |    virtual ~Base() = default;
            |    virtual std::string speak() const;
            |    virtual int size() const { return 1; }
            |};
            |
            |class Middle : public Base {
            |public:
            |    std::string speak() const override;
            |};
            |
            |class Leaf : public Middle {
            |public:
            |    std::string speak() const override;
            |    int size() const override;
            |};
            |
            |int describe(const Base& shape);
            |""".trimMargin(),
        "shapes.cpp" to """
            |#include "shapes.h"
            |
            |std::string Base::speak() const { return "base"; }
            |
            |std::string Middle::speak() const { return "middle"; }
            |
            |std::string Leaf::speak() const { return "leaf"; }
            |
            |int Leaf::size() const { return 3; }
            |
            |static int twice(int value) { return value * 2; }
            |
            |int describe(const Base& shape) {
            |    int total = twice(shape.size());
            |    total += static_cast<int>(shape.speak().size());
            |    return total;
            |}
            |""".trimMargin(),
        "main.cpp" to """
            |#include "shapes.h"
            |#include <string>
            |
            |#if 0
            |int unused() { return 42; }
            |#endif
            |
            |int main() {
            |    Leaf leaf;
            |    std::string name = leaf.speak();
            |    return describe(leaf) + static_cast<int>(name.size());
            |}
            |""".trimMargin(),
        "tests/shapes_test.cpp" to """
            |#include "../shapes.h"
            |
            |int test_speak() {
            |    Leaf leaf;
            |    const Base& base = leaf;
            |    return base.speak() == "leaf" ? describe(base) : 1;
            |}
            |""".trimMargin(),
        // The supertype walk: a diamond, and chains four and five bases deep.
        "walk.h" to """
            |struct A { virtual void f(); };
            |struct B : A {};
            |struct C : A {};
            |struct D : B, C { void f() override; };
            |struct K0 { virtual void g(); };
            |struct K1 : K0 {}; struct K2 : K1 {}; struct K3 : K2 {};
            |struct K4 : K3 { void g() override; };
            |struct K5 : K4 {}; struct L5 : K3 {}; struct L6 : L5 {};
            |struct K6 : L6 { void g() override; };
            |""".trimMargin(),
        "walk.cpp" to "#include \"walk.h\"\nvoid D::f() {}\nvoid K4::g() {}\nvoid K6::g() {}\n",
        "notes.txt" to "Not a C++ file.\n",
        "err.hpp" to "#include <stdexcept>\n\nstruct AppError : std::runtime_error {\n    using std::runtime_error::runtime_error;\n" +
            "    const char* what() const noexcept override;\n};\n",
    )

    /**
     * The per-class lifecycle lets this non-static method run once, with its own temporary
     * directory, before any test.
     */
    @BeforeAll
    fun start(@TempDir dir: Path) {
        for ((name, text) in files) Files.createDirectories(dir.resolve(name).parent).also { Files.writeString(dir.resolve(name), text) }
        main = Main(dir)
    }

    @AfterAll
    fun stop() = main.close()

    /**
     * Every argument, numbers included, is turned into a string, as the program receives them.
     */
    private fun run(vararg command: Any) = main.run(command.map { it.toString() })
    /**
     * The response must be a NavigationResponse; each target becomes path:line:character.
     */
    private fun places(response: Any?) = (response as NavigationResponse).targets.map { "${it.path}:${it.line}:${it.character}" }

    @Test
    fun `definition goes to the override's definition, and lists the usages from a declaration`() {
        assertEquals(listOf("shapes.cpp:6:18"), places(run("definition", "main.cpp", 9, 30)))
        // At "class Base", a declaration, the answer is its usages, among them Base in describe's
        // parameter and in the test file.
        val usages = places(run("definition", "shapes.h", 3, 6))
        assertTrue("shapes.cpp:12:19" in usages && "tests/shapes_test.cpp:4:10" in usages, "$usages")
    }

    @Test
    fun `a workspace path holding "+" answers as any other`(@TempDir dir: Path) {
        // The workspace folder name contains "+"; only the three files these checks need are
        // copied.
        val ws = Files.createDirectories(dir.resolve("c++ws"))
        for (name in listOf("compile_flags.txt", "shapes.h", "main.cpp")) Files.writeString(ws.resolve(name), files[name])
        Main(ws).use { main ->
            assertEquals(listOf(4), (main.run(listOf("inactive", "main.cpp")) as InactiveRegionsResponse).regions.map { it.line })
            // Leaf at shapes.h 15:6 is used only in main.cpp here, at 8:4, "    Leaf leaf;".
            assertEquals(listOf("main.cpp:8:4"), places(main.run(listOf("definition", "shapes.h", "15", "6"))))
        }
    }

    @Test
    fun `declaration goes from a definition to the declaration in the header`() {
        // From Leaf::speak's definition to its declaration at shapes.h 17:16.
        assertEquals(listOf("shapes.h:17:16"), places(run("declaration", "shapes.cpp", 6, 18)))
    }

    @Test
    fun `implementations lists the override of a virtual method`() {
        // From Base::speak's definition, only Middle's override at 4:20 is listed, not Leaf's.
        assertEquals(listOf("shapes.cpp:4:20"), places(run("implementations", "shapes.cpp", 2, 18)))
    }

    @Test
    fun `usages are rows with kind, container and snippets, the test file last`() {
        // At 17:16 is Leaf::speak's declaration; the main.cpp call row gives its kind, the
        // function containing it, and the trimmed line.
        val rows = (run("usages", "shapes.h", 17, 16) as UsagesResponse).usages
        val call = rows.first { it.path == "main.cpp" }
        assertEquals(listOf("call", "main", "std::string name = leaf.speak();"), listOf(call.kind, call.containingSymbol, call.token))
        // The declaration snippet ends with the line of the usage's container and the line just
        // before the usage; the usage snippet starts on the line after the usage.
        assertEquals("int main() {\n    Leaf leaf;", call.declarationSnippet?.lines()?.takeLast(2)?.joinToString("\n"))
        assertTrue(call.usageSnippet!!.startsWith("    return describe(leaf)"))
        assertEquals("tests/shapes_test.cpp", rows.last().path)
        assertTrue(rows.last().test && rows.dropLast(1).none { it.test })
    }

    @Test
    fun `references lists the calls of a virtual method`() {
        // Base::speak at 6:24. Only calls through a Base reference are listed, in describe and
        // test_speak; main's call on a Leaf is not.
        val rows = (run("references", "shapes.h", 6, 24) as UsagesResponse).usages
        assertEquals(listOf("shapes.cpp:14:36 describe", "tests/shapes_test.cpp:5:16 test_speak"),
            rows.map { "${it.path}:${it.line}:${it.character} ${it.containingSymbol}" })
    }

    @Test
    fun `references from the program's start include a use inside a header`(@TempDir dir: Path) {
        // A fresh workspace, started just for this request, so the header's use must be found on
        // the first query.
        Files.writeString(dir.resolve("compile_flags.txt"), "-std=c++17\n")
        Files.writeString(dir.resolve("h.h"), "int helper(int v);\ninline int twice(int v) { return helper(v) * 2; }\n")
        Files.writeString(dir.resolve("h.cpp"), "#include \"h.h\"\nint helper(int v) { return v; }\n")
        val rows = Main(dir).use { (it.run(listOf("references", "h.cpp", "1", "4")) as UsagesResponse).usages }
        assertEquals(listOf("h.h:1:33 twice"), rows.map { "${it.path}:${it.line}:${it.character} ${it.containingSymbol}" })
    }

    @Test
    fun `usages of a name declared in a system header are its references`() {
        fun rows(command: String) = (run(command, "main.cpp", 9, 9) as UsagesResponse).usages.map { "${it.path}:${it.line}:${it.character}" }
        assertTrue(rows("usages").isNotEmpty())
        assertEquals(rows("references"), rows("usages"))
    }

    @Test
    fun `super finds the nearest base declaration, also past a base that does not declare it`() {
        // Leaf::speak leads to Middle::speak. Leaf::size leads past Middle, which has no size, to
        // Base::size at 7:16.
        assertEquals(listOf("shapes.h:12:16"), places(run("super", "shapes.h", 17, 16)))
        assertEquals(listOf("shapes.h:7:16"), places(run("super", "shapes.h", 18, 8)))
    }

    @Test
    fun `the supertype walk answers a diamond's base once and stops four bases up`() {
        // D::f reaches A::f through both B and C, yet appears once.
        assertEquals(listOf("walk.h:0:24"), places(run("super", "walk.h", 3, 23)))
        // K4::g finds K0::g four bases up: K3, K2, K1, K0.
        assertEquals(listOf("walk.h:4:25"), places(run("super", "walk.h", 6, 22)))
        // K6's chain is L6, L5, K3, K2, K1, K0; K0 is six bases up, beyond the walk, so nothing is
        // found.
        assertEquals(emptyList<String>(), places(run("super", "walk.h", 8, 22)))
    }

    @Test
    fun `super of a standard-library class's member is that member`() {
        // what at err.hpp 4:16 overrides a member declared in a standard header; the target's
        // line, read by its lib path, shows "what()" at its character.
        val target = (run("super", "err.hpp", 4, 16) as NavigationResponse).targets.single()
        val line = (run("read", target.path) as FileTextResponse).text.lines()[target.line]
        assertTrue(target.external && line.substring(target.character).startsWith("what()"), line)
    }

    @Test
    fun `type hierarchy and call hierarchy, then expanding a handle`() {
        // Middle's subtypes are Leaf; expanding Middle's handle upward gives Base.
        val sub = run("hierarchy", "shapes.h", 10, 6, "type", "sub") as HierarchyResponse
        assertEquals("Middle" to listOf("Leaf"), sub.root?.name to sub.items.map { it.name })
        val up = run("expand", sub.root!!.handle, "super") as HierarchyResponse
        assertEquals(listOf("Base"), up.items.map { it.name })
        // describe at shapes.cpp 12:4 is called from main and test_speak; expanding its handle
        // outgoing lists what describe calls.
        val callers = run("hierarchy", "shapes.cpp", 12, 4, "call", "incoming") as HierarchyResponse
        assertEquals(listOf("main", "test_speak"), callers.items.map { it.name })
        val callees = run("expand", callers.root!!.handle, "outgoing") as HierarchyResponse
        assertTrue(callees.items.map { it.name }.containsAll(listOf("twice", "speak", "size")))
    }

    @Test
    fun `header and source are each other's counterpart`() {
        assertEquals("shapes.h", (run("header", "shapes.cpp") as HeaderSourceResponse).path)
        assertEquals("shapes.cpp", (run("header", "shapes.h") as HeaderSourceResponse).path)
    }

    @Test
    fun `inactive gives the lines inside #if 0`() {
        assertEquals(listOf(4), (run("inactive", "main.cpp") as InactiveRegionsResponse).regions.map { it.line })
    }

    @Test
    fun `a definition in a system header is a library source that read reads`() {
        val target = (run("definition", "main.cpp", 10, 50) as NavigationResponse).targets.single()
        assertTrue(target.external && target.path.startsWith("lib:"), "$target")
        val text = (run("read", target.path) as FileTextResponse).text
        assertTrue("size()" in text.lines()[target.line], text.lines()[target.line])
    }

    @Test
    fun `a file outside the workspace, or a request the server cannot answer, is a coded error`() {
        // A path leaving the workspace gives 400; a request on a text file the server can't answer
        // gives 502.
        assertEquals(400, assertThrows<CodedException> { run("definition", "../outside.cpp", 0, 0) }.getCode())
        assertEquals(502, assertThrows<CodedException> { run("declaration", "notes.txt", 0, 0) }.getCode())
    }

    @Test
    fun `bad input is answered with one coded error each`() {
        val console = System.out
        val out = ByteArrayOutputStream()
        // answer prints each error as one JSON line on standard output, so output is captured and
        // restored in finally.
        System.setOut(PrintStream(out, true))
        val statuses = try {
            listOf(
                "read jar:file:///nowhere/none.jar!/A.java",
                "read file:bad%%uri",
                "tool read_declaration not-json",
                "hierarchy shapes.h 10 6 type incoming",
            ).map { main.answer(it.split(" ")) } +
                Main(main.workspace.resolve("nowhere")).use { it.answer(listOf("definition", "a.cpp", "0", "0")) }
        } finally {
            System.setOut(console)
        }
        // Each bad input returns status 1. Their codes are 404 for the missing jar and the missing
        // workspace, and 400 for the bad URI, the non-JSON argument and "incoming" on a type
        // hierarchy.
        assertEquals(listOf(1, 1, 1, 1, 1), statuses)
        val codes = out.toString().lines().filter { it.isNotEmpty() }.map { Json.mapper.readTree(it)["code"].asInt() }
        assertEquals(listOf(404, 400, 400, 400, 404), codes)
    }
}
