package syntax

/** A range of UTF-8 bytes in a parsed source: [start] inclusive, [end] exclusive. */
interface SourceSpan {
    fun start(): Int
    fun end(): Int
}
