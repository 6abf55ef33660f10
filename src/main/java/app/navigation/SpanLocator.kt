package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureHit
import java.nio.file.Path

/**
 * Converts between three coordinate systems:
 *
 * - UTF-8 byte offsets;
 * - Java `String` indices, which is what `substring` and Kotlin regexes use;
 * - `(line, column)`, both 0-based, with the column counted in `String` indices.
 *
 * An emoji costs four bytes in UTF-8 but two `String` indices.
 */
class SpanLocator(val source: String) {

    /** byteOffset for every string index, plus one slot for end-of-source. */
    private val byteOffsets = IntArray(source.length + 1)

    /** String index at which each line starts. */
    private val lineStarts: IntArray

    init {
        val starts = ArrayList<Int>().apply { add(0) }
        var byteOffset = 0
        for (i in source.indices) {
            byteOffsets[i] = byteOffset
            val c = source[i]
            byteOffset += when {
                c < 0x80.toChar() -> 1
                c < 0x800.toChar() -> 2
                // A surrogate pair is one code point but 2 chars and 4 bytes.
                // Assign the whole width to the high half and 0 to the low half
                // so string-index conversions stay monotonic.
                Character.isHighSurrogate(c) -> 4
                Character.isLowSurrogate(c) -> 0
                else -> 3
            }
            if (c == '\n') starts.add(i + 1)
        }
        byteOffsets[source.length] = byteOffset
        lineStarts = starts.toIntArray()
    }

    /**
     * Negative line or column clamps to 0, and a line past the end clamps to the last line.
     */
    fun toByteOffset(line: Int, column: Int): Int {
        val l = line.coerceIn(lineStarts.indices)
        // lineEnd is the index of this line's '\n', so a clamped column stops on the newline and
        // never reaches the next line.
        val lineEnd = if (l + 1 < lineStarts.size) lineStarts[l + 1] - 1 else source.length
        // Columns past end-of-line are clamped to the line end.
        val stringIndex = (lineStarts[l] + column.coerceAtLeast(0)).coerceAtMost(lineEnd)
        return byteOffsets[stringIndex]
    }

    fun toLineColumn(byteOffset: Int): Pair<Int, Int> {
        // A byte offset inside a multi-byte character maps to that character's start. For "éa",
        // byteOffsets is [0, 2, 3], so byte 1 gives index 0.
        val idx = findCharIndex(byteOffset.coerceIn(0, byteOffsets.last()))
        val raw = lineStarts.binarySearch(idx)
        val line = if (raw >= 0) raw else (-raw - 2)
        return line.coerceAtLeast(0) to (idx - lineStarts[line.coerceAtLeast(0)])
    }

    /** Largest string index whose byte offset does not exceed [byteOffset]. */
    private fun findCharIndex(byteOffset: Int): Int {
        var lo = 0
        var hi = byteOffsets.size - 1
        while (lo < hi) {
            // Rounding mid up lets lo = mid still shrink the range.
            val mid = (lo + hi + 1) ushr 1
            // A low surrogate shares its byte offset with the next index, so the largest match
            // skips past it and never splits a pair.
            if (byteOffsets[mid] <= byteOffset) lo = mid else hi = mid - 1
        }
        return lo
    }

    fun lineText(line: Int): String {
        if (line !in lineStarts.indices) return ""
        val end = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else source.length
        return source.substring(lineStarts[line], end).removeSuffix("\r")
    }

    fun toHit(
        path: Path,
        span: Span,
        kind: String,
        detail: String? = null,
        container: String? = null,
    ): StructureHit {
        val (line, column) = toLineColumn(span.start)
        val (endLine, endColumn) = toLineColumn(span.end)
        return StructureHit(path, line, column, endLine, endColumn, kind, detail, container, lineText(line))
    }
}
