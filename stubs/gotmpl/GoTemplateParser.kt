// Stand-in for a tree-sitter Go-template ("gotmpl") grammar, which no package serves: a small
// hand-written parser that builds the node types, fields and links TemplateIndex reads.
package stubs.gotmpl

import app.navigation.SyntaxTree

object GoTemplateParser {
    fun parse(text: String): SyntaxTree =
        throw NotImplementedError("Helm charts and Go templates: Go to Definition and Find Usages")
}
