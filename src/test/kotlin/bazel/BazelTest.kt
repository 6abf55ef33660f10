/*
 * Checks Bazel navigation on a small workspace. Most tests build the same BUILD, WORKSPACE and
 * .bzl files with setUp, run a definition or usages request at a 0-based line and column, and
 * compare the hits. Two tests call the label and glob helpers directly and need no files.
 */
package bazel

import app.navigation.BazelStructureProvider
import app.navigation.PackageFinder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.Workspace

class BazelTest : Workspace() {

    private fun setUp() {
        write("WORKSPACE", "register_toolchains(\"//tools:tc\")\n")
        write(
            "lib/BUILD",
            "load(\"//tools:defs.bzl\", \"my_macro\")\n" +
                "cc_library(name = \"lib\", srcs = glob([\"src/*.cc\"], exclude = [\"src/skip.cc\"]))\n" +
                "my_macro(name = \"gen\")\n" +
                "filegroup(name = \"sub\", srcs = glob([\"src/sub/*.cc\"]))\n" +
                "EXTRA = my_macro(name = \"extra\")\n" +
                "SRCS = glob([\"src/*.cc\"], exclude = [\"src/skip.cc\"])\n",
        )
        for (f in listOf("a.cc", "b.cc", "skip.cc")) write("lib/src/$f", "")
        write("lib/src/sub/BUILD", "")
        write("lib/src/sub/c.cc", "")
        write("app/BUILD", "cc_binary(name = \"app\", deps = [\"//lib:lib\", \":helper\"])\ncc_library(name = \"helper\")\n")
        write("other/BUILD", "cc_test(name = \"t\", deps = [\"//lib\"])\n")
        write("tools/defs.bzl", "def my_macro(name):\n    native.genrule(name = name)\n")
        write("tools/BUILD", "toolchain(name = \"tc\")\n")
    }

    @Test
    fun labelInDepsGoesToTheRule() {
        setUp()
        // Column 37 is inside "//lib:lib". The hit lib/BUILD:1:19 is the first letter of "lib" in
        // cc_library's name, just after the opening quote at 18.
        val answer = run("definition", "app/BUILD", "0", "37")
        assertEquals(listOf("lib/BUILD:1:19"), places(answer), answer.message)
    }

    @Test
    fun usagesOfARuleListReferencesInTwoPackages() {
        setUp()
        // other/BUILD writes the short label "//lib", which names lib:lib. ":helper" in app/BUILD
        // names a rule of the app package and is not counted.
        val answer = run("usages", "lib/BUILD", "1", "20")
        assertEquals(listOf("app/BUILD:0:33", "other/BUILD:0:29"), places(answer).sorted(), answer.message)
    }

    @Test
    fun globStringListsItsFilesWithoutExcludesOrSubpackages() {
        setUp()
        val answer = run("definition", "lib/BUILD", "1", "40")
        assertEquals(listOf("lib/src/a.cc", "lib/src/b.cc"), answer.hits.map { ws.relativize(it.file).toString() })
    }

    @Test
    fun loadPathAndLoadedSymbolGoToTheBzlFile() {
        setUp()
        // Column 10 lies in the load path, which goes to the file's start. Column 30 lies in
        // "my_macro", which goes to the name after `def ` at column 4.
        assertEquals(listOf("tools/defs.bzl:0:0"), places(run("definition", "lib/BUILD", "0", "10")))
        assertEquals(listOf("tools/defs.bzl:0:4"), places(run("definition", "lib/BUILD", "0", "30")))
        // A call of the loaded symbol follows the load() binding.
        assertEquals(listOf("tools/defs.bzl:0:4"), places(run("definition", "lib/BUILD", "2", "2")))
    }

    @Test
    fun usagesOfASymbolIncludeItsImporters() {
        setUp()
        val answer = run("usages", "tools/defs.bzl", "0", "6")
        assertEquals(listOf("lib/BUILD:0:26", "lib/BUILD:2:0", "lib/BUILD:4:8"), places(answer).sorted(), answer.message)
    }

    @Test
    fun aCallGlobOrLabelWrittenAsTheValueItselfIsRead() {
        setUp()
        assertEquals(listOf("tools/defs.bzl:0:4"), definition("lib/BUILD", 4, 10))
        val globbed = run("definition", "lib/BUILD", "5", "16").hits.map { ws.relativize(it.file).toString() }
        assertEquals(listOf("lib/src/a.cc", "lib/src/b.cc"), globbed)
        assertEquals(listOf("tools/BUILD:0:18"), definition("WORKSPACE", 0, 25))
    }

    @Test
    fun labelsParseIntoPackageAndName() {
        // The second argument is the current package, used only by ":c". A label without a name
        // takes its last package segment, and external repositories or empty parts give null.
        val parse = BazelStructureProvider.Companion::parseLabel
        assertEquals("a/b" to "c", parse("//a/b:c", "x"))
        assertEquals("a/b" to "b", parse("//a/b", "x"))
        assertEquals("" to "c", parse("//:c", "x"))
        assertEquals("x" to "c", parse(":c", "x"))
        assertNull(parse("@repo//a:b", "x"))
        assertNull(parse("//", "x"))
        assertNull(parse(":", "x"))
    }

    @Test
    fun globsMatchSegmentWise() {
        // One `*` stays inside a single path segment, while `**` stands for zero or more whole
        // segments.
        assertTrue(PackageFinder.matchesGlob("src/*.cc", "src/a.cc"))
        assertFalse(PackageFinder.matchesGlob("src/*.cc", "src/sub/a.cc"))
        assertTrue(PackageFinder.matchesGlob("src/**/*.cc", "src/a.cc"))
        assertTrue(PackageFinder.matchesGlob("src/**/*.cc", "src/x/y/a.cc"))
        assertFalse(PackageFinder.matchesGlob("src/**/*.cc", "lib/a.cc"))
        assertEquals("src/x", PackageFinder.wildcardPrefix("src/x/*/a.cc"))
    }

    @Test
    fun globsDoNotEnterSubpackages() {
        setUp()
        // Even `**` stops at src/sub because that folder has its own BUILD file. No exclude is
        // given here, so skip.cc is found.
        val found = PackageFinder.findFiles(ws.resolve("lib"), listOf("src/**/*.cc"), emptyList(), limit = 10)
        assertEquals(listOf("a.cc", "b.cc", "skip.cc"), found.map { it.fileName.toString() })
        val answer = run("definition", "lib/BUILD", "3", "40")
        assertTrue(answer.hits.isEmpty())
        assertTrue(answer.message!!.contains("package of its own"), answer.message)
    }
}
