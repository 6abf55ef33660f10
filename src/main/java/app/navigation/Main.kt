package app.navigation

import com.altatix.client.Json
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.dockerfile.DockerfileNavigator
import com.altatix.navigation.structure.makefile.MakefileNavigator
import com.altatix.navigation.structure.yaml.DockerComposeNavigator
import com.altatix.navigation.structure.yaml.GitHubActionsNavigator
import com.altatix.navigation.structure.yaml.KubernetesNavigator
import com.altatix.navigation.structure.yaml.OpenApiNavigator
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * The program's start: `java -jar navigation.jar WORKSPACE COMMAND ARGS…` prints each answer as JSON.
 * Lines and columns are 0-based.
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println(Main.USAGE)
        exitProcess(2)
    }
    val status = Main(Path.of(args[0]).toAbsolutePath().normalize()).use { program ->
        try {
            println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(program.run(args.drop(1))))
            0
        } catch (e: CodedException) {
            println(Json.mapper.writeValueAsString(mapOf("code" to e.getCode(), "message" to e.message)))
            1
        } catch (e: IllegalArgumentException) {
            System.err.println(e.message ?: Main.USAGE)
            2
        }
    }
    exitProcess(status)
}

class Main(val workspace: Path) : AutoCloseable {

    /** Every structure provider; the first that takes a file answers for it. */
    val providers: List<StructureProvider> = listOf(
        BazelStructureProvider(),
        SqlStructureProvider(),
        GraphQlStructureProvider(),
        ProtobufStructureProvider(),
        TerraformStructureProvider(),
        HelmStructure(),
        TemplateStructureProvider(),
        PytestNavigation(),
        DockerfileNavigator(),
        MakefileNavigator(),
        GitHubActionsNavigator(),
        DockerComposeNavigator(),
        OpenApiNavigator(),
        KubernetesNavigator(),
    )

    /** Runs one command and gives its answer. */
    fun run(command: List<String>): Any? {
        val name = command.firstOrNull() ?: throw IllegalArgumentException(USAGE)
        val args = command.drop(1)
        return when (name) {
            "definition", "usages" -> {
                val file = file(args.arg(0))
                val line = args.int(1)
                val column = args.int(2)
                structure(file, line, column, name == "definition")
                    ?: throw NotImplementedError(LANGUAGE_SERVER) // language-server definition / usages (issue 10)
            }
            // Language-server commands (issue 10).
            "declaration", "implementations", "super", "references" -> throw NotImplementedError(LANGUAGE_SERVER)
            "hierarchy", "expand" -> throw NotImplementedError(LANGUAGE_SERVER)
            "header", "inactive" -> throw NotImplementedError(LANGUAGE_SERVER)
            // Library sources (issue 11).
            "read" -> throw NotImplementedError("Library sources: registering, reading and searching them")
            // Python web pages (issue 9).
            "page" -> throw NotImplementedError("Django templates, Python web pages and pytest fixtures")
            // The read_declaration agent tool (issue 12).
            "tool" -> throw NotImplementedError("The read_declaration agent tool")
            else -> throw IllegalArgumentException("Unknown command \"$name\".\n$USAGE")
        }
    }

    /** The answer of the first structure provider that takes the file, or null when none does. */
    fun structure(file: Path, line: Int, column: Int, definition: Boolean): StructureAnswer? {
        if (!Files.isRegularFile(file)) return null
        val input = StructureInput(workspace, file, Files.readString(file), line, column)
        val provider = providers.firstOrNull { it.isSamePath(workspace, file) && it.accepts(input) } ?: return null
        return if (definition) provider.analyze(input) else provider.analyzeFallback(input)
    }

    fun file(name: String): Path = workspace.resolve(name).normalize()

    override fun close() {}

    private fun List<String>.arg(i: Int): String = getOrNull(i) ?: throw IllegalArgumentException(USAGE)
    private fun List<String>.int(i: Int): Int = arg(i).toIntOrNull() ?: throw IllegalArgumentException(USAGE)

    companion object {
        private const val LANGUAGE_SERVER =
            "Language-server navigation: definition, declaration, implementations, usages, hierarchies, super members"
        const val USAGE = """usage: java -jar navigation.jar WORKSPACE COMMAND ARGS…
  definition | usages | declaration | implementations | super | references  FILE LINE COLUMN
  hierarchy FILE LINE COLUMN (type|call) (super|sub|incoming|outgoing)
  expand HANDLE DIRECTION      header FILE      inactive FILE      read PATH-OR-URI
  page FILE LINE               tool read_declaration JSON-ARGUMENTS"""
    }
}
