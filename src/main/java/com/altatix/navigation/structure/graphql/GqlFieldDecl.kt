package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/**
 * A field declaration inside a GraphQL type.
 * [ownerType] is the enclosing type name (e.g. `"Query"`,
 * `"ProductEdge"`). [returnType] is the named return type of the
 * field; [typeText] is the full type text (`[Product!]!`, `String`,
 * `Money`). Both may be null.
 */
data class GqlFieldDecl(
    val ownerType: String,
    val name: String,
    val returnType: String?,
    val typeText: String?,
    val file: Path,
    val span: Span,
)
