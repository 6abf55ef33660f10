/*
 * Tests for library sources: code found outside the workspace in a jar, a folder, a system header,
 * or only through a language server. Each case checks reading that code, navigating inside it, and
 * giving it a stable "lib:" path. The end-to-end tests go through Main.run with command words, as
 * the program's own input does. The lower-level tests call LibrarySourceNavigator, ExpiringCache
 * and SourcePaths directly. Fixtures come from one map of four sources, written either as entries
 * of a zip-format jar or as files under a folder in the per-test temporary directory.
 */
package library

import app.navigation.Capabilities
import app.navigation.CodedException
import app.navigation.DocumentSource
import app.navigation.LanguageServerClient
import app.navigation.LanguageServerHandle
import app.navigation.LibrarySourceNavigator
import app.navigation.Main
import app.navigation.SourcePaths
import com.altatix.cache.ExpiringCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.languageserver.LanguageServerFailure
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Each test gets its own temporary directory, so jar() and folder() can be called again in one
 * test and simply overwrite the same paths.
 */
class LibrarySourceTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Entry path to text. B.java and D.kt both declare a Shared, so the name used in A.java has
     * two candidate declarations next to it in different languages.
     */
    private val sources = mapOf(
        "pkg/A.java" to "package pkg;\n\npublic class A {\n  Shared shared;\n  void run() {}\n}\n",
        "pkg/B.java" to "package pkg;\n\npublic class B {\n  static class Shared {}\n}\n",
        "pkg/C.java" to "package pkg;\n\npublic class C {\n  int size;\n}\n",
        "pkg/D.kt" to "package pkg\n\nclass Shared(val name: String)\n",
    )

    private fun jar(): Path = dir.resolve("lib.jar").also { jar ->
        ZipOutputStream(Files.newOutputStream(jar)).use { zip ->
            for ((name, text) in sources) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }

    /**
     * Lays out the same sources as plain files under src, creating each parent folder before
     * writing.
     */
    private fun folder(): Path = dir.resolve("src").also { root ->
        for ((name, text) in sources) Files.createDirectories(root.resolve(name).parent).also { Files.writeString(root.resolve(name), text) }
    }

    /**
     * The workspace is an empty ws folder, so every URI these tests read lies outside it and takes
     * the library-source path.
     */
    private fun main() = Main(Files.createDirectories(dir.resolve("ws")))

    @Test
    fun `read gives a library source's text from a jar entry, a file and a registered lib path`() {
        val main = main()
        // A jar URI is the file URI of the jar, then "!/", then the entry.
        val jarUri = "jar:${jar().toUri()}!/pkg/A.java"
        val fromJar = main.run(listOf("read", jarUri)) as FileTextResponse
        assertEquals(sources["pkg/A.java"], fromJar.text)
        // The returned path is "lib:", a 20-character lowercase hex id, then the display label;
        // reading that path back must give the same text.
        assertTrue(fromJar.path.matches(Regex("lib:[0-9a-f]{20}/lib.jar/pkg/A.java")), fromJar.path)
        assertEquals(sources["pkg/A.java"], (main.run(listOf("read", fromJar.path)) as FileTextResponse).text)
        val file = folder().resolve("pkg/C.java").toUri().toString()
        assertEquals(sources["pkg/C.java"], (main.run(listOf("read", file)) as FileTextResponse).text)

        // Runs a command that must fail, and returns the code of its CodedException.
        fun code(vararg command: String) = assertThrows<CodedException> { main.run(command.toList()) }.getCode()
        // 404 for a missing entry in an existing jar and for a missing file; 410 for a lib path
        // whose id was never registered; 415 for a jdt URI when no server can read it.
        assertEquals(404, code("read", "jar:${dir.resolve("lib.jar").toUri()}!/pkg/Missing.java"))
        assertEquals(404, code("read", dir.resolve("gone.java").toUri().toString()))
        assertEquals(410, code("read", "lib:0123456789abcdef0123/x.java"))
        assertEquals(415, code("read", "jdt://contents/rt.jar/java.lang/String.class"))
    }

    @Test
    fun `definition in a library source finds its declarations there and in the files next to it`() {
        val main = main()
        val inJar = main.run(listOf("definition", "jar:${jar().toUri()}!/pkg/A.java", "3", "4")) as NavigationResponse
        // Both declarations next to A.java are found. One is at B.java 3:15, the 'S' after "
        // static class ", and the other at D.kt 2:6, after "class ".
        assertEquals(listOf("lib.jar/pkg/B.java:3:15", "lib.jar/pkg/D.kt:2:6"), inJar.targets.map { "${it.label}:${it.line}:${it.character}" })
        assertTrue(inJar.targets.all { it.external && it.path.startsWith("lib:") })
        // A name the source declares itself comes first; the read of a target's lib path gives its file.
        val own = main.run(listOf("definition", folder().resolve("pkg/A.java").toUri().toString(), "4", "8")) as NavigationResponse
        // At 4:8, inside "run", the only target is A.java's own declaration at 4:7, not a search
        // of the neighbouring files.
        assertEquals(listOf(4 to 7), own.targets.map { it.line to it.character })
        // The same lookup from the folder copy finds the same two neighbours; sorting makes the
        // check independent of their order.
        val folderHits = main.run(listOf("definition", dir.resolve("src/pkg/A.java").toUri().toString(), "3", "4")) as NavigationResponse
        assertEquals(listOf("B.java", "D.kt"), folderHits.targets.map { it.label.substringAfterLast('/') }.sorted())
        assertEquals(sources["pkg/D.kt"], (main.run(listOf("read", folderHits.targets.first { it.label.endsWith("D.kt") }.path)) as FileTextResponse).text)
        assertEquals("empty", (main.run(listOf("definition", "jar:${dir.resolve("lib.jar").toUri()}!/pkg/A.java", "1", "0")) as NavigationResponse).status)
    }

    @Test
    fun `a system header the language server leads to is read and searched by its lib path`() {
        val ws = Files.createDirectories(dir.resolve("cpp"))
        // The flags file gives the language server its compiler options for the workspace.
        Files.writeString(ws.resolve("compile_flags.txt"), "-std=c++17\n")
        Files.writeString(ws.resolve("main.cpp"), "#include <stdio.h>\nint main() { FILE* f = stdout; return f != nullptr; }\n")
        // Main is closed by use, which also ends the language server this workspace starts.
        Main(ws).use { main ->
            val header = (main.run(listOf("definition", "main.cpp", "1", "14")) as NavigationResponse).targets.single()
            assertTrue(header.external && header.path.startsWith("lib:") && header.label.endsWith("bits/types/FILE.h"), header.toString())
            val text = (main.run(listOf("read", header.path)) as FileTextResponse).text
            assertEquals("typedef struct _IO_FILE FILE;", text.lines()[header.line])
            // A definition request made on a lib path, at the target it gave, leads back to that
            // same place.
            val again = (main.run(listOf("definition", header.path, "${header.line}", "${header.character}")) as NavigationResponse).targets
            assertEquals(listOf(header.path to header.line), again.map { it.path to it.line })
        }
    }

    @Test
    fun `a source only a server reads fails with the server's codes`() = runBlocking {
        // A fresh navigator, so the jdt source below is its only registered one.
        val library = LibrarySourceNavigator()
        val source = library.getOrCreateSource("jdt://contents/rt.jar/java.lang/String.class", "jdtls", "p")
        // A minimal handle whose reader is the lambda under test; a null reader is allowed by the
        // type.
        fun handle(reader: (suspend (DocumentSource, String) -> String?)?) = object : LanguageServerHandle {
            override fun languageIds() = listOf("java")
            override fun languageName() = "Java"
            override fun reader() = reader
        }
        val document = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LanguageServerClient::class.java)) { _, method, _ ->
            if (method.name == "capabilities") Capabilities(false, false, emptySet()) else TODO(method.name)
        } as LanguageServerClient
        // assertThrows takes a plain lambda, so the suspend call runs inside its own runBlocking.
        suspend fun code(unit: LanguageServerHandle?, doc: DocumentSource?) =
            assertThrows<CodedException> { runBlocking { library.readLibraryText(source, unit, doc) } }.getCode()
        // Each failure has its own code: no handle gives 415, no document gives 410, a null read
        // gives 404, a LanguageServerFailure gives 502. With both present and text returned, that
        // text is the result.
        assertEquals(415, code(null, document))
        assertEquals(410, code(handle { _, _ -> "text" }, null))
        assertEquals(404, code(handle { _, _ -> null }, document))
        assertEquals(502, code(handle { _, _ -> throw LanguageServerFailure("gone") }, document))
        assertEquals("class String", library.readLibraryText(source, handle { _, _ -> "class String" }, document))
    }

    @Test
    fun `the files next to a library source and their text`() = runBlocking {
        val library = LibrarySourceNavigator()
        val jar = jar()
        val inJar = library.getOrCreateSource("jar:${jar.toUri()}!/pkg/A.java", "x", "p")
        // With no entry list, the named file next to A.java in the same jar folder is found.
        assertEquals(listOf("jar:${jar.toUri()}!/pkg/C.java"), library.findSourceUris(inJar, emptyList(), listOf("C.java")))
        // Given an entry path, the result holds only that entry, not the C.java named in the third
        // argument.
        assertEquals(listOf("jar:${jar.toUri()}!/pkg/D.kt"), library.findSourceUris(inJar, listOf("pkg/D.kt"), listOf("C.java")))
        val inFolder = library.getOrCreateSource(folder().resolve("pkg/A.java").toUri().toString(), "x", "p")
        // Files that don't exist are dropped, so Nope.java adds nothing.
        val near = library.findSourceUris(inFolder, emptyList(), listOf("B.java", "Nope.java"))
        assertEquals(listOf(dir.resolve("src/pkg/B.java").toUri().toString()), near)
        assertEquals(sources["pkg/B.java"], library.readUriText(near.single()))
        assertEquals(sources["pkg/C.java"], library.readUriText("jar:${jar.toUri()}!/pkg/C.java"))
        // An https URI is not read, and gives null instead of an error.
        assertNull(library.readUriText("https://example.org/A.java"))
    }

    @Test
    fun `cache entries expire by the clock and a key loads once at a time`() = runBlocking {
        var now = 0L
        // The arguments are a count bound of 4, a 100 ms lifetime and a byte bound of 1000. The
        // clock is the local now, and each value's size is its length.
        val cache = ExpiringCache<String, String>(scope(), MemoryPolicy(4, Duration.ofMillis(100), 1000), { now }) { it.length.toLong() }
        var loads = 0
        val gate = CompletableDeferred<Unit>()
        // UNDISPATCHED runs each call up to its first suspension, so all three requests for "a"
        // are pending before the gate opens.
        val together = (1..3).map { async(start = CoroutineStart.UNDISPATCHED) { cache.getOrLoad("a") { loads++; gate.await(); "one" } } }
        // The single loader resumes and all three waiters get its value.
        gate.complete(Unit)
        assertEquals(listOf("one", "one", "one"), together.awaitAll())
        // Loaded at 0, the entry is still fresh at 99; at 100 it has lived its full 100 and is
        // loaded again.
        now = 99
        assertEquals("one", cache.getOrLoad("a") { "two" })
        now = 100
        assertEquals("two", cache.getOrLoad("a") { "two" })
        // Only the first loader counts loads, so 1 shows the three concurrent calls shared one
        // load.
        assertEquals(1, loads)
    }

    @Test
    fun `cache keeps within its byte and count bounds, least recently used first`() = runBlocking {
        // The bounds here are at most 3 entries and 10 bytes, with a one-minute lifetime that no
        // step reaches.
        val cache = ExpiringCache<String, String>(scope(), MemoryPolicy(3, Duration.ofMinutes(1), 10), null) { it.length.toLong() }
        cache.getOrLoad("a") { "aaaa" }
        cache.getOrLoad("b") { "bbbb" }
        assertEquals("aaaa", cache.getOrLoad("a") { "fresh" }) // a is used again, so b is now the oldest
        cache.getOrLoad("c") { "cccc" } // 12 bytes > 10: b goes
        assertEquals("bbbb2", cache.getOrLoad("b") { "bbbb2" }) // 13 bytes: a goes
        assertEquals("cccc", cache.getOrLoad("c") { "x" })
        assertEquals("new", cache.getOrLoad("a") { "new" }) // 12 bytes: b goes; c and a are left, 7 bytes
        cache.getOrLoad("d") { "d" }
        cache.getOrLoad("e") { "e" } // 9 bytes, but a fourth entry: c, the oldest, goes
        assertEquals("d", cache.getOrLoad("d") { "x" })
        assertEquals("c2", cache.getOrLoad("c") { "c2" })
        assertEquals("twelve bytes", cache.getOrLoad("big") { "twelve bytes" })
        assertEquals("again", cache.getOrLoad("big") { "again" }) // larger than maxBytes alone: never kept
    }

    @Test
    fun `invalidate drops only the given source's text`() = runBlocking {
        val library = LibrarySourceNavigator()
        val a = dir.resolve("A.java").also { Files.writeString(it, "old a") }
        val b = dir.resolve("B.java").also { Files.writeString(it, "old b") }
        val sourceA = library.getOrCreateSource(a.toUri().toString(), "x", "p")
        val sourceB = library.getOrCreateSource(b.toUri().toString(), "x", "p")
        // Both texts are read from disk and cached before the files change.
        library.readLibraryText(sourceA, null, null)
        library.readLibraryText(sourceB, null, null)
        Files.writeString(a, "new a")
        Files.writeString(b, "new b")
        // Only A's cached text is dropped, so B still answers with its old text.
        library.invalidate(sourceA.id)
        assertEquals("new a", library.readLibraryText(sourceA, null, null))
        assertEquals("old b", library.readLibraryText(sourceB, null, null))
        // With no id, every cached text is dropped.
        library.invalidate()
        assertEquals("new b", library.readLibraryText(sourceB, null, null))
    }

    @Test
    fun `ids are stable per adapter and uri`() {
        val uri = "jar:file:/libs/a.jar!/pkg/B.java"
        val first = LibrarySourceNavigator().getOrCreateSource(uri, "jdtls", "proj")
        val library = LibrarySourceNavigator()
        val again = library.getOrCreateSource(uri, "jdtls", "proj")
        // The id is the first 20 hex characters of the SHA-256 of the adapter name, a newline and
        // the URI. So two navigators give equal sources for the same pair.
        assertEquals(LibrarySourceNavigator.sha256Hex("jdtls\n$uri").take(20), again.id)
        assertEquals(first, again)
        assertEquals("a.jar/pkg/B.java", again.label)
        // The third argument does not take part in identity: the same adapter and URI return the
        // same instance.
        assertSame(again, library.getOrCreateSource(uri, "jdtls", "other"))
        assertTrue(library.getOrCreateSource(uri, "clangd", "proj").id != again.id)
        // Lookup works by the lib path built from the id; the raw library URI is not a key and
        // gives null.
        assertSame(again, library.findSourceByUri("lib:${again.id}/a.jar/pkg/B.java"))
        assertNull(library.findSourceByUri(uri))
    }

    @Test
    fun `jar urls split and paths display below their dependency root`() {
        assertEquals("/libs/a b.jar" to "pkg/B.java", SourcePaths.splitJarUrl("jar:file:/libs/a%20b.jar!/pkg/B.java"))
        assertEquals("/libs/a.jar" to "", SourcePaths.splitJarUrl("jar:file:///libs/a.jar"))
        assertEquals("a b.jar/pkg/B.java", SourcePaths.toDisplayPath("jar:file:/libs/a%20b.jar!/pkg/B.java"))
        // The display path drops the jdt scheme's contents prefix and any query.
        assertEquals("rt.jar/java.lang/String.class", SourcePaths.toDisplayPath("jdt://contents/rt.jar/java.lang/String.class?x=1"))
        // Below the last node_modules, the package folder starts the display path; Python's
        // dist-packages, the cargo registry and /usr/include are cut the same way.
        assertEquals("left-pad/index.js", SourcePaths.toDisplayPath("file:///p/node_modules/a/node_modules/left-pad/index.js"))
        assertEquals("requests/api.py", SourcePaths.toDisplayPath("file:///usr/lib/python3/dist-packages/requests/api.py"))
        // A file directly in a versioned python folder shows as its file name alone.
        assertEquals("os.py", SourcePaths.toDisplayPath("file:///usr/lib/python3.11/os.py"))
        assertEquals("serde-1.0/src/lib.rs", SourcePaths.toDisplayPath("file:///h/.cargo/registry/src/reg/serde-1.0/src/lib.rs"))
        assertEquals("x86_64-linux-gnu/bits/types.h", SourcePaths.toDisplayPath("file:///usr/include/x86_64-linux-gnu/bits/types.h"))
        assertEquals("/usr/include/stdio.h", SourcePaths.fileUriToPath("file:///usr/include/stdio.h"))
    }

    /**
     * Each cache gets its own scope on the Default dispatcher. The SupervisorJob keeps one failed
     * child from cancelling the others.
     */
    private fun scope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
