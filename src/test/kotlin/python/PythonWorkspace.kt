package python

import app.navigation.Main
import com.altatix.navigation.structure.StructureAnswer
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A workspace made from strings, and the program's answers on it. */
abstract class PythonWorkspace {
    @TempDir
    lateinit var ws: Path

    fun write(vararg files: Pair<String, String>) = files.forEach { (name, text) ->
        val file = ws.resolve(name)
        Files.createDirectories(file.parent)
        Files.writeString(file, text.trimIndent() + "\n")
    }

    /** `definition` or `usages` at the first [needle] in [file] (the caret [shift] characters into it). */
    fun answer(command: String, file: String, needle: String, shift: Int = 1): StructureAnswer {
        val text = Files.readString(ws.resolve(file))
        val at = text.indexOf(needle).also { check(it >= 0) { "$needle not in $file" } } + shift
        val line = text.take(at).count { it == '\n' }
        val column = at - (text.lastIndexOf('\n', at - 1) + 1)
        return Main(ws).run(listOf(command, file, "$line", "$column")) as StructureAnswer
    }

    /** Each hit as `file:line kind` (line 0-based). */
    fun StructureAnswer.places(): List<String> = hits.map { "${ws.relativize(it.file).toString().replace('\\', '/')}:${it.line} ${it.kind}" }
}
