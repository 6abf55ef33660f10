/*
 * Tests of the rules the navigation code applies without a running language server. These cover
 * how usage rows are built and sorted, reference kinds and containers, test-file detection,
 * hierarchy handle eviction and finding a header's source counterpart. The server client is a
 * proxy that throws on any call, so each rule is checked on given input alone.
 */
package lsp

import app.navigation.IncludeResolver
import app.navigation.LanguageServerClient
import app.navigation.LibrarySourceNavigator
import app.navigation.NavigationService
import app.navigation.WorkspacePaths
import app.navigation.HierarchyContext
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.navigation.HierarchyHandles
import com.altatix.sourceparser.usage.ReferenceFinder
import com.altatix.sourceparser.usage.SymbolFormatter
import com.altatix.sourceparser.usage.UsagePlace
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TypeHierarchyItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class LanguageServerRulesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates parent folders first, so nested names can be written directly.
     */
    private fun write(name: String, text: String = "") =
        dir.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /**
     * A target spanning five characters from its start, labelled by its own path.
     */
    private fun target(path: String, line: Int, character: Int, external: Boolean = false) =
        NavigationTargetResponse(path, line, character, line, character + 5, external, path)

    @Test
    fun `usage rows, one per place, sorted local and non-test first, a place's first tag kept, snippets clamped`() = runBlocking {
        write("src/a.cpp", "on disk, not read\n")
        write("tests/a_test.cpp", "#include \"a.h\"\nint t() { return speak(); }\n")
        // The request's own text stands for its file.
        val request = NavigationRequest(
            "src/a.cpp", "int speak();\nint speak() { return 1; }\n\nstruct S { int n; };\nint f(S s) {\n  s.n = speak();\n  return s.n;\n}\n", 5, 8,
        )
        // Any call on this client throws, so the rows below come only from the request text and
        // the files.
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LanguageServerClient::class.java)) { _, method, _ ->
            error("no server here: ${method.name}")
        } as LanguageServerClient
        val paths = WorkspacePaths(dir, LibrarySourceNavigator())
        val service = NavigationService(client, paths, HierarchyHandles())
        // src/a.cpp 5:8 appears twice; the first tag, Base::speak, is kept and the duplicate is
        // dropped.
        val pairs = listOf(
            target("lib:0123/a.h", 3, 4, external = true) to "direct",
            target("tests/a_test.cpp", 1, 17) to "direct",
            target("src/a.cpp", 5, 8) to "Base::speak",
            target("src/a.cpp", 5, 8) to "direct",
            target("src/a.cpp", 0, 4) to "direct",
            target("src/a.cpp", 1, 4) to "direct",
        )
        // The collector runs in this coroutineScope, so any work it starts finishes before rows is
        // used.
        val rows = coroutineScope { NavigationService.UsageCollector(pairs, request, service).collectSortedUsages(this) }
        assertEquals(
            listOf(
                "src/a.cpp:0 declaration null direct",
                "src/a.cpp:1 definition null direct",
                "src/a.cpp:5 call f Base::speak",
                "tests/a_test.cpp:1 call t direct",
                "lib:0123/a.h:3 reference null direct",
            ),
            rows.map { "${it.path}:${it.line} ${it.kind} ${it.containingSymbol} ${it.tag}" },
        )
        // Only the row in the tests folder is flagged as test; the external header row is not.
        assertEquals(listOf(false, false, false, true, false), rows.map { it.test })
        val first = rows.first()
        assertNull(first.declarationSnippet)
        assertEquals("int speak() { return 1; }\n\nstruct S { int n; };", first.usageSnippet)
        assertEquals("struct S { int n; };\nint f(S s) {", rows[2].declarationSnippet?.lines()?.takeLast(2)?.joinToString("\n"))
        assertEquals("s.n = speak();", rows[2].token)
    }

    @Test
    fun `reference kinds and containers in C++, and a plain reference in other languages`() {
        val text = "namespace ns {\nstruct Box : Base { int n; void put(int v) { n = v; get(); Base b; } };\n}\n"
        val places = listOf(UsagePlace(1, 7), UsagePlace(1, 13), UsagePlace(1, 24), UsagePlace(1, 45), UsagePlace(1, 52), UsagePlace(1, 59))
        assertEquals(
            listOf("definition ns", "type ns::Box", "declaration ns::Box", "write ns::Box::put", "call ns::Box::put", "type ns::Box::put"),
            ReferenceFinder.collect("box.cpp", text, places).map { "${it.kind.id} ${it.container}" },
        )
        // In a .py file the same places are only plain references.
        assertEquals(listOf("reference", "reference"), ReferenceFinder.collect("box.py", text, places.take(2)).map { it.kind.id })
    }

    @Test
    fun `test files go by folder or name`() {
        // Test files are matched by a tests folder, a _test or Test suffix, a test_ prefix or
        // ".spec.". "attest", "contest" and "latest" contain "test" but aren't matched.
        val flagged = listOf("tests/a.cpp", "a_test.cpp", "FooTest.java", "test_util.c", "x.spec.ts", "src/attest.cpp", "contest.cpp", "latest/a.cpp")
            .filter(SymbolFormatter::isTestFile)
        assertEquals(listOf("tests/a.cpp", "a_test.cpp", "FooTest.java", "test_util.c", "x.spec.ts"), flagged)
    }

    @Test
    fun `hierarchy handles, the least recently used one is evicted, a looked-up one kept`() = runBlocking {
        // A store of two handles; ids are numbered h1, h2, h3 in order.
        val handles = HierarchyHandles(capacity = 2)
        fun item(name: String) = HierarchyHandles.Item(dir, "clangd", dir, HierarchyContext(type = TypeHierarchyItem(name, SymbolKind.Class, "", Range(), Range())))
        val a = handles.store(item("A"))
        val b = handles.store(item("B"))
        // Looking up a makes b the least recently used, so storing c evicts b.
        handles.lookup(a)
        val c = handles.store(item("C"))
        assertEquals(listOf("h1", "h2", "h3"), listOf(a, b, c))
        assertEquals(listOf("A", null, "C"), listOf(a, b, c).map { (handles.lookup(it) as HierarchyHandles.Item?)?.item?.name })
    }

    @Test
    fun `header and source candidates next to it, in the sibling include or src folder, within the workspace`() {
        val root = Files.createDirectories(dir.resolve("ws"))
        for (name in listOf("ws/include/geo/shape.h", "ws/src/shape.cpp", "ws/include/ring.hpp", "ws/include/ring.h", "ws/src/ring.cc",
            "ws/util.h", "ws/util.c", "x.cpp")) write(name)
        // A header under include/geo finds src/shape.cpp. From src/ring.cc, ring.hpp is chosen
        // over ring.h, and util.h pairs with util.c beside it.
        assertEquals("src/shape.cpp", IncludeResolver.findCounterpart(root, "include/geo/shape.h"))
        assertEquals("include/ring.hpp", IncludeResolver.findCounterpart(root, "src/ring.cc"))
        assertEquals("util.c", IncludeResolver.findCounterpart(root, "util.h"))
        // A path outside the workspace, or a file that is not a header or source, has no
        // counterpart.
        assertNull(IncludeResolver.findCounterpart(root, "../x.h"))
        assertNull(IncludeResolver.findCounterpart(root, "README.md"))
    }
}
