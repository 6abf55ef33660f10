package com.altatix.projectmodel.python.pytest

import app.navigation.SnippetUtils
import app.navigation.SyntaxNode
import app.navigation.SyntaxTree
import com.altatix.projectmodel.python.PyModule
import java.nio.file.Path

/**
 * pytest's fixture lookup over Python files parsed with the python grammar. A parameter of a test
 * or fixture asks for the fixture of its name: first in the asking test's class, then in its
 * module, then in the conftest.py files from its folder upward ([conftests], nearest first). A
 * fixture that asks for its own name gets the one it overrides, further out.
 */
class PytestResolver(
    private val sourcePath: Path,
    private val read: (Path) -> String?,
    private val conftests: List<Path> = emptyList(),
) {
    /** The fixtures and requests of one file. */
    class Scan(val fixtures: List<PytestFixture>, val requests: List<FixtureRequest>) {
        /** The request or fixture name at the UTF-8 byte [offset], or null. */
        fun at(offset: Int): Any? = requests.firstOrNull { offset in it.start..it.end }
            ?: fixtures.firstOrNull { offset in it.start..it.end }
    }

    private val scans = HashMap<Path, Scan>()

    fun scan(file: Path): Scan = scans.getOrPut(file) { parse(file, read(file).orEmpty()) }

    fun resolveFixture(file: Path, request: FixtureRequest): PytestFixture? =
        resolve(file, request, conftests.filter { file.startsWith(it.parent) })

    /** The requests in [files] that resolve to [fixture], each with its file. */
    fun findRequests(fixture: PytestFixture, files: List<Path>): List<Pair<Path, FixtureRequest>> = files.flatMap { file ->
        val chain = PathChain.conftestsOn(PathChain.between(sourcePath, file))
        scan(file).requests.filter { it.name == fixture.name && resolve(file, it, chain) == fixture }.map { file to it }
    }

    private fun resolve(file: Path, request: FixtureRequest, conftests: List<Path>): PytestFixture? {
        val cls = request.owner?.substringBeforeLast('.', "")?.ifEmpty { null }
        (listOf(file) + conftests.filter { it != file }).forEachIndexed { level, path ->
            val named = scan(path).fixtures.filter { f ->
                f.name == request.name && !(path == file && request.owner == listOfNotNull(f.owner, f.name).joinToString("."))
            }
            // A class's fixtures serve only its own tests; a later definition replaces an earlier one.
            val found = (if (level == 0 && cls != null) named.lastOrNull { it.owner == cls } else null)
                ?: named.lastOrNull { it.owner == null }
            if (found != null) return found
        }
        return null
    }

    private fun parse(file: Path, text: String): Scan {
        val tree = SnippetUtils.tryParse("python", text) ?: return Scan(emptyList(), emptyList())
        val fixtures = ArrayList<PytestFixture>()
        val requests = ArrayList<FixtureRequest>()
        fun visit(statements: List<SyntaxNode>, cls: String?) {
            for (statement in statements) {
                val def = PyModule.definition(statement) ?: continue
                val decorators = statement.namedChildren().filter { it.type == "decorator" }
                val name = def.field("name") ?: continue
                val defName = tree.text(name)
                if (def.type == "class_definition") {
                    visit(def.field("body")?.namedChildren().orEmpty(), listOfNotNull(cls, defName).joinToString("."))
                    continue
                }
                if (def.type != "function_definition") continue
                val decorator = decorators.firstOrNull { fixtureDecorator.containsMatchIn(tree.text(it)) }
                val isFixture = decorator != null
                val isTest = defName.startsWith("test") && (cls == null || cls.substringAfterLast('.').startsWith("Test"))
                // `@pytest.fixture(name="conn")` names the fixture conn, whatever the function's name.
                val renamed = decorator?.firstNamedChild()?.field("arguments")?.namedChildren().orEmpty()
                    .firstOrNull { it.type == "keyword_argument" && it.field("name")?.let(tree::text) == "name" }
                val fixtureName = renamed?.let { PyModule.literal(tree, it.field("value")) } ?: defName
                if (isFixture) fixtures += PytestFixture(fixtureName, file, name.startByte, name.endByte, cls)
                if (!isFixture && !isTest) continue
                val parametrized = decorators.filter { "parametrize" in tree.text(it) }.flatMap { parametrizedNames(tree, it) }
                val owner = listOfNotNull(cls, defName).joinToString(".")
                def.field("parameters")?.namedChildren().orEmpty().forEach { p ->
                    // Parameters with defaults, *args and **kwargs ask for nothing.
                    val id = when (p.type) {
                        "identifier" -> p
                        "typed_parameter" -> p.firstNamedChild()?.takeIf { it.type == "identifier" }
                        else -> null
                    } ?: return@forEach
                    val param = tree.text(id)
                    if (param != "self" && param != "cls" && param !in parametrized) {
                        requests += FixtureRequest(param, id.startByte, id.endByte, owner)
                    }
                }
            }
        }
        visit(tree.root().namedChildren(), null)
        return Scan(fixtures, requests)
    }

    /** The argument names of `@pytest.mark.parametrize("a, b", ...)` or `(("a", "b"), ...)`. */
    private fun parametrizedNames(tree: SyntaxTree, decorator: SyntaxNode): List<String> {
        val first = decorator.descendants().firstOrNull { it.type == "argument_list" }?.namedChildren()?.firstOrNull()
        return first?.walk()?.mapNotNull { PyModule.literal(tree, it) }?.flatMap { it.split(',') }
            ?.map { it.trim() }?.toList().orEmpty()
    }

    /** pytest's own knowledge of files and fixtures. */
    object PytestBuiltins {
        fun isPytestFile(name: String): Boolean = name == "conftest.py" ||
            name.endsWith(".py") && (name.startsWith("test_") || name.endsWith("_test.py"))

        /** The fixtures pytest itself provides, with what each gives. */
        fun builtinFixtures(): Map<String, String> = builtins

        private val builtins = mapOf(
            "request" to "information on the requesting test",
            "tmp_path" to "a temporary folder (pathlib.Path)",
            "tmp_path_factory" to "temporary folders for the session",
            "tmpdir" to "a temporary folder (py.path)",
            "tmpdir_factory" to "temporary folders for the session (py.path)",
            "capsys" to "captured sys.stdout/sys.stderr text",
            "capsysbinary" to "captured sys.stdout/sys.stderr bytes",
            "capfd" to "captured file descriptors 1 and 2 as text",
            "capfdbinary" to "captured file descriptors 1 and 2 as bytes",
            "caplog" to "captured log records",
            "monkeypatch" to "temporary changes to objects, the environment and sys.path",
            "pytestconfig" to "the session's pytest.Config",
            "record_property" to "extra properties for the test's report",
            "record_xml_attribute" to "extra XML attributes for the test's report",
            "record_testsuite_property" to "properties for the test suite's report",
            "recwarn" to "the warnings the test raises",
            "cache" to "values kept between pytest runs",
            "doctest_namespace" to "the namespace doctests run in",
            "pytester" to "a helper for testing pytest plugins",
            "testdir" to "a helper for testing pytest plugins (py.path)",
        )
    }

    private companion object {
        val fixtureDecorator = Regex("""^@\s*([\w.]+\.)?fixture\b""")
    }
}
