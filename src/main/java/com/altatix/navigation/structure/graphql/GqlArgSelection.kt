package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span

/**
 * A named argument at a GraphQL field selection site, e.g. `slug` in
 * `productBySlug(slug: "invisible-jeans")`. [field] is the selection the
 * argument belongs to and [argName] the argument's name. [container] may
 * be null.
 */
data class GqlArgSelection(
    val field: GqlFieldSelection,
    val argName: String,
    val span: Span,
    val container: String?,
)
