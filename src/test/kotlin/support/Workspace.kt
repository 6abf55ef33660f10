package support

import app.navigation.Main
import com.altatix.navigation.structure.StructureAnswer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A workspace made from strings, and commands run on it from the program's start. */
abstract class Workspace {
    @TempDir
    lateinit var dir: Path

    /** The workspace folder. */
    open val ws: Path get() = dir

    fun write(name: String, text: String) {
        val file = ws.resolve(name)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    fun run(vararg args: String): StructureAnswer = Main(ws).use { it.run(args.toList()) } as StructureAnswer

    /** Runs [command] with the caret [shift] characters into the [nth] occurrence of [needle] in [file]. */
    fun at(command: String, file: String, needle: String, shift: Int = 0, nth: Int = 1): StructureAnswer {
        val text = Files.readString(ws.resolve(file))
        var index = -1
        repeat(nth) { index = text.indexOf(needle, index + 1) }
        assertTrue(index >= 0, needle)
        index += shift
        val line = text.substring(0, index).count { it == '\n' }
        return run(command, file, "$line", "${index - text.lastIndexOf('\n', index - 1) - 1}")
    }

    /** Each hit as `file:line:column`. */
    fun places(answer: StructureAnswer) = answer.hits.map { "${ws.relativize(it.file)}:${it.line}:${it.character}" }

    fun definition(file: String, line: Int, column: Int) = places(run("definition", file, "$line", "$column"))

    fun usages(file: String, line: Int, column: Int) = places(run("usages", file, "$line", "$column")).sorted()
}
