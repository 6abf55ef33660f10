package com.altatix.navigation.structure.proto

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/**
 * A proto declaration: its [kind], [name], the [qualified] and [localQualified] names, and the
 * [file] and [span] where it is declared.
 */
data class ProtoDecl(
    val kind: String,
    val name: String,
    val qualified: String,
    val localQualified: String,
    val file: Path,
    val span: Span,
)
