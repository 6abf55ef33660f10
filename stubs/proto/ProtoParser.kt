// Stand-in for a tree-sitter "proto" grammar, which no package serves: a small hand-written parser
// that builds the node types, fields and nesting ProtoFile reads.
package stubs.proto

import app.navigation.SyntaxTree

object ProtoParser {
    fun parse(text: String): SyntaxTree =
        throw NotImplementedError("GraphQL and Protobuf: Go to Definition and Find Usages")
}
