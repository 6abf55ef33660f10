package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/**
 * An argument declaration on a GraphQL field, e.g. the `slug: String!` entry in
 * `type Query { productBySlug(slug: String!): Product }`.
 *
 * [ownerType] is the enclosing type name (`"Query"` above) and [fieldName]
 * is the field this argument belongs to. [typeText] is the declared type
 * text, or null if there is none.
 */
data class GqlArgDecl(
    val ownerType: String,
    val fieldName: String,
    val name: String,
    val typeText: String?,
    val file: Path,
    val span: Span,
)
