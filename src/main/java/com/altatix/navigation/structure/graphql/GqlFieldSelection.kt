package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span

/**
 * A field selection: `fieldName` is the field, `path` the fields selected
 * above it.
 */
data class GqlFieldSelection(
    val rootOp: String?,
    val rootType: String?,
    val path: List<String>,
    val fieldName: String,
    val span: Span,
    val container: String?,
)
