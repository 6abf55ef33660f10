package app.navigation

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolError
import com.altatix.client.Json
import com.altatix.client.request.HeaderSourceRequest
import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.InactiveRegionsRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.navigation.LibrarySource
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.dockerfile.DockerfileNavigator
import com.altatix.navigation.structure.makefile.MakefileNavigator
import com.altatix.navigation.structure.yaml.DockerComposeNavigator
import com.altatix.navigation.structure.yaml.GitHubActionsNavigator
import com.altatix.navigation.structure.yaml.KubernetesNavigator
import com.altatix.navigation.structure.yaml.OpenApiNavigator
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.declaration.MemberOverrides
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * The program's start: `java -jar navigation.jar WORKSPACE COMMAND ARGS…` prints each answer as JSON.
 * Lines and columns are 0-based.
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println(Main.USAGE)
        exitProcess(2)
    }
    val status = Main(Path.of(args[0]).toAbsolutePath().normalize()).use { program ->
        if (args.size > 1) return@use program.answer(args.drop(1))
        // Without a command, each line of the standard input is one, so that `lib:` paths and hierarchy
        // handles of one answer serve the next.
        generateSequence(::readLine).filter { it.isNotBlank() }.map { line ->
            program.answer(line.trim().split(Regex("\\s+"), limit = if (line.trim().startsWith("tool ")) 3 else 0))
        }.maxOrNull() ?: 0
    }
    exitProcess(status)
}

/** Prints the answer of one command, or its error; gives the exit status. */
internal fun Main.answer(command: List<String>): Int {
    val (code, message) = try {
        println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(run(command)))
        return 0
    } catch (e: CodedException) {
        e.getCode() to e.message
    } catch (e: NoSuchFileException) {
        404 to "${e.file} does not exist."
    } catch (e: URISyntaxException) {
        400 to e.message
    } catch (e: JacksonException) {
        400 to "The arguments are no JSON: ${e.originalMessage}"
    } catch (e: IllegalArgumentException) {
        // Main's own usage errors end in the usage; any other is a value that the command does not take.
        if (e.message?.endsWith(Main.USAGE) == false) 400 to e.message
        else {
            System.err.println(e.message ?: Main.USAGE)
            return 2
        }
    }
    println(Json.mapper.writeValueAsString(mapOf("code" to code, "message" to message)))
    return 1
}

class Main(val workspace: Path) : AutoCloseable {

    /** Every structure provider; the first that takes a file answers for it. */
    val providers: List<StructureProvider> = listOf(
        BazelStructureProvider(),
        SqlStructureProvider(),
        GraphQlStructureProvider(),
        ProtobufStructureProvider(),
        TerraformStructureProvider(),
        // Before Helm, which takes every YAML file below a chart folder.
        GitHubActionsNavigator(),
        DockerComposeNavigator(),
        HelmStructure(),
        TemplateStructureProvider(),
        PytestNavigation(),
        DockerfileNavigator(),
        MakefileNavigator(),
        OpenApiNavigator(),
        KubernetesNavigator(),
    )

    /** Runs one command and gives its answer. */
    fun run(command: List<String>): Any? {
        val name = command.firstOrNull() ?: throw IllegalArgumentException(USAGE)
        val args = command.drop(1)
        return when (name) {
            "definition" if args.firstOrNull()?.let(::isUri) == true ->
                runBlocking { libraryDefinition(librarySource(args.arg(0)), args.int(1), args.int(2)) }
            "definition", "usages" -> {
                val file = file(args.arg(0))
                val line = args.int(1)
                val column = args.int(2)
                structure(file, line, column, name == "definition") ?: runBlocking {
                    val request = NavigationRequest(args.arg(0), null, line, column)
                    if (name == "definition") navigationApi.navigate(request) else navigationApi.findUsages(request)
                }
            }
            // Language-server commands.
            "declaration", "implementations", "super", "references" -> runBlocking {
                val request = NavigationRequest(args.arg(0), null, args.int(1), args.int(2))
                when (name) {
                    "declaration" -> navigationApi.findDeclaration(request)
                    "implementations" -> navigationApi.findImplementations(request)
                    "super" -> navigationApi.findSuperMethods(request)
                    else -> navigationApi.findReferences(request)
                }
            }
            "hierarchy" -> runBlocking {
                navigationApi.getHierarchy(HierarchyRequest(args.arg(0), args.int(1), args.int(2), args.arg(3), args.arg(4)))
            }
            "expand" -> runBlocking { navigationApi.expandHierarchy(HierarchyExpandRequest(args.arg(0), args.arg(1))) }
            "header" -> runBlocking { navigationApi.getHeaderSource(HeaderSourceRequest(args.arg(0))) }
            "inactive" -> runBlocking { navigationApi.getInactiveRegions(InactiveRegionsRequest(args.arg(0))) }
            // Library sources.
            "read" -> runBlocking {
                val source = librarySource(args.arg(0))
                FileTextResponse(source.path, library.readLibraryText(source, null, null), Language.from(source.label) { "" }?.id)
            }
            // Python web pages.
            "page" -> runBlocking { PythonPageResolver { workspace }.getPythonPage(args.arg(0), args.int(1)) }
            // The read_declaration agent tool.
            "tool" -> {
                if (args.arg(0) != "read_declaration") throw IllegalArgumentException("Unknown tool \"${args[0]}\".\n$USAGE")
                val call = ToolCall(Json.mapper.readTree(args.arg(1)))
                val tool = ReadDeclarationTool(navigationApi.definitionApi, ::projectUses) { path -> file(path).takeIf(Files::isRegularFile)?.let(Files::readString) }
                try {
                    runBlocking { tool.execute(call) }
                } catch (e: ToolError) {
                    mapOf("error" to e.message)
                }
            }
            else -> throw IllegalArgumentException("Unknown command \"$name\".\n$USAGE")
        }
    }

    /** The answer of the first structure provider that takes the file, or null when none does. */
    fun structure(file: Path, line: Int, column: Int, definition: Boolean): StructureAnswer? {
        if (!Files.isRegularFile(file)) return null
        val input = StructureInput(workspace, file, Files.readString(file), line, column)
        val provider = providers.firstOrNull { it.handlesFile(workspace, file) && it.accepts(input) } ?: return null
        return if (definition) provider.analyze(input) else provider.analyzeFallback(input)
    }

    fun file(name: String): Path = workspace.resolve(name).normalize()

    /** Library sources read and searched (`read`, `definition` inside one); `lib:` ids last as long as this object. */
    val library = LibrarySourceNavigator()

    /** A registered `lib:<id>/…` source, or the `file:`/`jar:` URI or path given, registered now. */
    private fun librarySource(pathOrUri: String): LibrarySource = when {
        pathOrUri.startsWith(LibrarySource.PREFIX) -> library.findSourceByUri(pathOrUri)
            ?: throw CodedException(410, "That library source is no longer open; follow the reference from your code again.")
        else -> library.getOrCreateSource(if (isUri(pathOrUri)) pathOrUri else file(pathOrUri).toUri().toString(), WorkspacePaths.ADAPTER, workspace.fileName.toString())
    }

    /** The declarations of the name at a place of a library source, in it and in its neighbouring files. */
    private suspend fun libraryDefinition(source: LibrarySource, line: Int, column: Int): NavigationResponse {
        val text = library.readLibraryText(source, null, null)
        val name = WordFinder.wordAt(text, line, column)
        val targets = name?.let { library.findDefinitions(source, text, it) }.orEmpty().map { target ->
            val found = library.getOrCreateSource(target.uri, source.adapterId, source.project)
            val at = target.selectionRange
            NavigationTargetResponse(found.path, at.start.line, at.start.character, at.end.line, at.end.character, true, found.label)
        }
        return if (targets.isEmpty()) NavigationResponse("empty", targets, "No declaration of ${name ?: "a name"} there or in the files next to it.")
        else NavigationResponse("resolved", targets)
    }

    /**
     * The project lines (file, 1-based line) a name is written on, by whole word; the lines declaring it come
     * last, as following a declaration lists its usages.
     */
    private fun projectUses(name: String): List<Pair<String, IntRange>> {
        val scanner = ProjectScanner(workspace, workspace, "")
        return scanner.filterFiles { Language.from(it) { "" } != null }.flatMap { path ->
            val text = scanner.readText(path) ?: return@flatMap emptyList()
            val lines = text.lines().withIndex().filter { WordFinder.indexOfWord(it.value, name) != null }
            val declared = if (lines.isEmpty()) emptySet() else MemberOverrides.findDeclarations(path.fileName.toString(), text, name).map { it.place.line }.toSet()
            lines.map { Triple(it.index in declared, workspace.relativize(path).toString(), it.index + 1) }
        }.sortedBy { it.first }.map { (_, file, line) -> file to (line..line) }
    }

    private fun isUri(text: String) = Regex("^[A-Za-z][A-Za-z0-9+.-]+:").containsMatchIn(text)

    /** The language server (LanguageServerConnection.command), started by the first command that needs it. */
    private val languageServer = lazy { LanguageServerNavigation.start(workspace, library) }
    val navigationApi: LanguageServerNavigation by languageServer

    override fun close() {
        if (languageServer.isInitialized()) navigationApi.close()
    }

    private fun List<String>.arg(i: Int): String = getOrNull(i) ?: throw IllegalArgumentException(USAGE)
    private fun List<String>.int(i: Int): Int = arg(i).toIntOrNull() ?: throw IllegalArgumentException(USAGE)

    companion object {
        const val USAGE = """usage: java -jar navigation.jar WORKSPACE [COMMAND ARGS…]   (no command: one a line on stdin)
  definition | usages | declaration | implementations | super | references  FILE LINE COLUMN
  hierarchy FILE LINE COLUMN (type|call) (super|sub|incoming|outgoing)
  expand HANDLE DIRECTION      header FILE      inactive FILE      read PATH-OR-URI
  page FILE LINE               tool read_declaration JSON-ARGUMENTS"""
    }
}
