/*
 * Four kinds a GraphQL reference can take: type, fragment, directive, variable.
 */
package com.altatix.navigation.structure.graphql

enum class GqlRefKind { TYPE, FRAGMENT, DIRECTIVE, VARIABLE }
