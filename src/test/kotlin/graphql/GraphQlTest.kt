package graphql

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import support.Workspace

class GraphQlTest : Workspace() {

    private fun setUp() {
        write(
            "schema.graphqls",
            """
            directive @auth(role: String) on FIELD_DEFINITION
            schema { query: Root }
            type Root {
              user(id: ID!): User
              search(term: String!): [SearchResult!]!
            }
            type User {
              id: ID!
              name: String
              friends(first: Int): [User!]! @auth(role: "admin")
            }
            type Post { id: ID! title: String }
            union SearchResult = User | Post
            """.trimIndent() + "\n",
        )
        write(
            "ops.graphql",
            """
            query GetUser(${'$'}id: ID!, ${'$'}withFriends: Boolean!) {
              user(id: ${'$'}id) {
                ...UserFields
                friends(first: 10) @include(if: ${'$'}withFriends) {
                  name
                }
              }
            }
            fragment UserFields on User {
              name
            }
            query Search(${'$'}term: String!, ${'$'}hide: Boolean!) {
              search(term: ${'$'}term) {
                id
                ... on Post @skip(if: ${'$'}hide) { title }
                ...UserFields @include(if: ${'$'}hide)
              }
            }
            """.trimIndent() + "\n",
        )
    }

    @Test
    fun typeReferenceGoesToItsDeclaration() {
        setUp()
        assertEquals(listOf("schema.graphqls:6:5"), definition("ops.graphql", 8, 24))
    }

    @Test
    fun fragmentSpreadGoesToTheFragment() {
        setUp()
        assertEquals(listOf("ops.graphql:8:9"), definition("ops.graphql", 2, 8))
    }

    @Test
    fun directiveGoesToItsDeclaration() {
        setUp()
        assertEquals(listOf("schema.graphqls:0:11"), definition("schema.graphqls", 9, 34))
    }

    @Test
    fun variableInAFieldDirectiveGoesToTheOperationVariable() {
        setUp()
        assertEquals(listOf("ops.graphql:0:24"), definition("ops.graphql", 3, 38))
    }

    @Test
    fun nestedFieldSelectionGoesToTheSchemaField() {
        setUp()
        // friends > name, under `user` of the schema's own root type Root.
        assertEquals(listOf("schema.graphqls:8:2"), definition("ops.graphql", 4, 7))
    }

    @Test
    fun argumentSelectionGoesToTheSchemaArgument() {
        setUp()
        assertEquals(listOf("schema.graphqls:9:10"), definition("ops.graphql", 3, 13))
    }

    @Test
    fun declarationListsItsUsages() {
        setUp()
        assertEquals(
            listOf("ops.graphql:8:23", "schema.graphqls:12:21", "schema.graphqls:3:17", "schema.graphqls:9:24"),
            usages("schema.graphqls", 6, 6),
        )
    }

    @Test
    fun usagesFromASelectionListEverySelectionOfTheSchemaField() {
        setUp()
        assertEquals(listOf("ops.graphql:4:6", "ops.graphql:9:2"), usages("ops.graphql", 9, 3))
    }

    @Test
    fun variablesInFragmentDirectivesAreUsagesOfTheirOperationVariable() {
        setUp()
        // `... on Post @skip(if: $hide)` and `...UserFields @include(if: $hide)` wrap their
        // directives in a `directives` node.
        assertEquals(listOf("ops.graphql:14:26", "ops.graphql:15:31"), usages("ops.graphql", 11, 30))
        assertEquals(listOf("ops.graphql:11:29"), definition("ops.graphql", 15, 32))
    }

    @Test
    fun everyDirectiveOnOneFieldIsRead() {
        setUp()
        // The grammar keeps one directive on the field and puts the next in an ERROR node.
        write("two.graphql", "query Two(${'$'}a: Boolean!, ${'$'}b: Boolean!) { user(id: 1) { name @include(if: ${'$'}a) @skip(if: ${'$'}b) } }\n")
        assertEquals(listOf("two.graphql:0:10"), definition("two.graphql", 0, 72))
        assertEquals(listOf("two.graphql:0:72"), usages("two.graphql", 0, 11))
    }

    @Test
    fun selectionsResolveThroughInlineFragmentsAndUnionMembers() {
        setUp()
        assertEquals(listOf("schema.graphqls:11:20"), definition("ops.graphql", 14, 36))
        // `id` directly on the union SearchResult falls back to its members.
        assertEquals(listOf("schema.graphqls:11:12", "schema.graphqls:7:2"), definition("ops.graphql", 13, 4).sorted())
    }

    @Test
    fun anEditedFileInASkippedFolderIsStillIndexed() {
        setUp()
        write("build/gen.graphql", "query { user(id: \"1\") { name } }\n")
        assertEquals(listOf("schema.graphqls:8:2"), definition("build/gen.graphql", 0, 25))
    }
}
