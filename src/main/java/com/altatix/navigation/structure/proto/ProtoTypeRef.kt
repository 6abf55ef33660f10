package com.altatix.navigation.structure.proto

import com.altatix.navigation.structure.Span

/**
 * A proto type reference: the [raw] name as written, the source [span], the [enclosing] path,
 * and an optional [container].
 */
data class ProtoTypeRef(
    val raw: String,
    val span: Span,
    val enclosing: List<String>,
    val container: String?,
)
