package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/**
 * A named GraphQL declaration. [kind] is the kind of declaration and
 * [name] is the declared name.
 */
data class GqlDecl(
    val kind: String,
    val name: String,
    val file: Path,
    val span: Span,
)
