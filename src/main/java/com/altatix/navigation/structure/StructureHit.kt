/*
 * Records one hit's file, start and end positions, kind, optional note and container, and preview.
 */
package com.altatix.navigation.structure

import java.nio.file.Path

data class StructureHit(
    val file: Path,
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val kind: String,
    val note: String?,
    val container: String?,
    val preview: String,
)
