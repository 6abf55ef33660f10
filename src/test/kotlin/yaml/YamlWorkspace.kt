package yaml

import app.navigation.Main
import com.altatix.navigation.structure.StructureAnswer
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A workspace made from strings; carets and expected places are found by a needle in a file's text. */
abstract class YamlWorkspace {
    @TempDir
    lateinit var ws: Path

    private val texts = HashMap<String, String>()

    fun write(name: String, text: String) {
        texts[name] = text
        ws.resolve(name).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
    }

    /** 0-based line and column of the [nth] [needle] in [file], moved [shift] characters on. */
    private fun at(file: String, needle: String, shift: Int, nth: Int): Pair<Int, Int> {
        val text = texts.getValue(file)
        var i = -1
        repeat(nth) { i = text.indexOf(needle, i + 1).also { check(it >= 0) { "$needle not in $file" } } }
        val offset = i + shift
        val line = text.substring(0, offset).count { it == '\n' }
        return line to offset - (text.lastIndexOf('\n', offset - 1) + 1)
    }

    /** The place the [nth] [needle] of [file] starts at, as `file:line:column`. */
    fun place(file: String, needle: String, shift: Int = 0, nth: Int = 1): String =
        at(file, needle, shift, nth).let { (line, column) -> "$file:$line:$column" }

    /** Runs `definition` or `usages` from the program's start with the caret [shift] characters into [needle]. */
    fun run(command: String, file: String, needle: String, shift: Int = 1, nth: Int = 1): StructureAnswer {
        val (line, column) = at(file, needle, shift, nth)
        return Main(ws).use { it.run(listOf(command, file, "$line", "$column")) } as StructureAnswer
    }

    fun places(answer: StructureAnswer): List<String> =
        answer.hits.map { "${ws.relativize(it.file).toString().replace('\\', '/')}:${it.line}:${it.character}" }
}
