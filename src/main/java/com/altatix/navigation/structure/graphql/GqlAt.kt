package com.altatix.navigation.structure.graphql

/**
 * A GraphQL element, one case per kind:
 *
 * - [Decl]: a named GraphQL declaration.
 * - [FieldDecl]: a field declared inside a type.
 * - [ArgDecl]: an argument on a field declaration.
 * - [VarDecl]: a variable declaration such as `$var: Type`.
 * - [Ref]: a usage of a name elsewhere.
 * - [FieldSelection]: a field inside a selection set, e.g. `bar` in
 *   `query { foo { bar(slug: $x) } }`.
 * - [ArgSelection]: a named argument at a field selection
 *   site, e.g. `slug` in `productBySlug(slug: "x")`.
 */
sealed interface GqlAt {
    /**
     * Because GqlAt is sealed, adding a case here breaks every exhaustive `when` over it until
     * that `when` handles the new kind.
     */
    data class Decl(val decl: GqlDecl) : GqlAt
    data class FieldDecl(val field: GqlFieldDecl) : GqlAt
    data class ArgDecl(val arg: GqlArgDecl) : GqlAt
    data class VarDecl(val varDecl: GqlVarDecl) : GqlAt
    data class Ref(val ref: GqlRef) : GqlAt
    data class FieldSelection(val selection: GqlFieldSelection) : GqlAt
    data class ArgSelection(val selection: GqlArgSelection) : GqlAt
}
