package app.navigation

import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.graphql.GqlArgDecl
import com.altatix.navigation.structure.graphql.GqlArgSelection
import com.altatix.navigation.structure.graphql.GqlAt
import com.altatix.navigation.structure.graphql.GqlDecl
import com.altatix.navigation.structure.graphql.GqlFieldDecl
import com.altatix.navigation.structure.graphql.GqlFieldSelection
import com.altatix.navigation.structure.graphql.GqlRef
import com.altatix.navigation.structure.graphql.GqlRefKind
import com.altatix.navigation.structure.graphql.GqlVarDecl

import java.nio.file.Path

/**
 * Finds GraphQL type, field, argument, fragment, directive and variable declarations and usages.
 * Every query works off the whole workspace.
 */
class GraphQlStructureProvider : StructureProvider {
    override val title = "GraphQL"

    /**
     * Only the second path's extension is checked, case-insensitively, against the extensions set.
     * A file name with no dot never matches.
     */
    override fun handlesFile(root: Path, file: Path): Boolean =
        file.fileName.toString().substringAfterLast('.', "").lowercase() in extensions

    override fun analyze(input: StructureInput): StructureAnswer {
        // The index covers the whole workspace and is rebuilt on every call.
        val index = SchemaIndex(input.targetPath, input.pathIndex)
        val currentDocument =
            index.findDocument(input.targetPath)
                ?: return StructureAnswer.withMessage("Put the caret on a GraphQL type, field, argument, fragment, directive or variable name.")
        return when (val target = currentDocument.findAt(input.offset)) {
            null -> StructureAnswer.withMessage("Put the caret on a GraphQL type, field, argument, fragment, directive or variable name.")
            is GqlAt.Decl -> declUsages(index, target.decl)
            is GqlAt.Ref -> refAnswer(index, currentDocument, target.ref)
            is GqlAt.FieldDecl -> fieldUsages(index, target.field)
            is GqlAt.FieldSelection -> fieldSelectionAnswer(index, target.selection)
            is GqlAt.ArgDecl -> argUsages(index, target.arg)
            is GqlAt.ArgSelection -> argSelectionAnswer(index, target.selection)
            is GqlAt.VarDecl -> variableUsages(currentDocument, target.varDecl)
        }
    }

    /**
     * This differs from analyze in three ways. A reference lists its usages instead of its
     * declaration. A field or argument selection is resolved to its schema declaration, and that
     * declaration's usages are listed. __typename gets no special message here.
     */
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val index = SchemaIndex(input.targetPath, input.pathIndex)
        val currentDocument =
            index.findDocument(input.targetPath)
                ?: return StructureAnswer.withMessage("Put the caret on a GraphQL type, field, argument, fragment, directive or variable name.")
        return when (val target = currentDocument.findAt(input.offset)) {
            null -> StructureAnswer.withMessage("Put the caret on a GraphQL type, field, argument, fragment, directive or variable name.")
            is GqlAt.Decl -> declUsages(index, target.decl)
            is GqlAt.Ref -> refUsagesAnswer(index, currentDocument, target.ref)
            is GqlAt.FieldDecl -> fieldUsages(index, target.field)
            is GqlAt.FieldSelection -> index.resolveFields(target.selection).firstOrNull()?.let { fieldUsages(index, it) }
                ?: StructureAnswer.withMessage("No schema field “${target.selection.fieldName}” was found.")
            is GqlAt.ArgDecl -> argUsages(index, target.arg)
            is GqlAt.ArgSelection -> index.resolveArgs(target.selection).firstOrNull()?.let { argUsages(index, it) }
                ?: StructureAnswer.withMessage("No schema argument “${target.selection.argName}” was found.")
            is GqlAt.VarDecl -> variableUsages(currentDocument, target.varDecl)
        }
    }

    /** Caret on a reference: jump to its declaration. */
    private fun refAnswer(index: SchemaIndex, document: GqlIndex, reference: GqlRef): StructureAnswer =
        when (reference.kind) {
            GqlRefKind.TYPE ->
                when {
                    // Built-in scalars are answered before the workspace lookup, so a workspace
                    // declaration with one of these names is not reached from a reference.
                    reference.name in builtInScalars ->
                        StructureAnswer.withMessage("${reference.name} is a built-in GraphQL scalar.")
                    else -> {
                        val declarations = index.findDecls(reference.name, declarationKinds)
                        if (declarations.isEmpty()) {
                            StructureAnswer.withMessage("No GraphQL type named “${reference.name}” was found in this workspace.")
                        } else {
                            // Declarations whose file has no indexed document are dropped. If all
                            // are dropped, the answer has no hits rather than a message.
                            StructureAnswer(declarations.mapNotNull { declHit(index, it) })
                        }
                    }
                }
            GqlRefKind.FRAGMENT -> {
                val fragments = index.findDecls(reference.name, setOf("fragment"))
                if (fragments.isEmpty()) {
                    StructureAnswer.withMessage("No GraphQL fragment named “${reference.name}” was found in this workspace.")
                } else {
                    StructureAnswer(fragments.mapNotNull { declHit(index, it) })
                }
            }
            GqlRefKind.DIRECTIVE -> {
                val directives = index.findDecls(reference.name, setOf("directive"))
                if (directives.isEmpty()) {
                    // Built-in directives have no declaration in workspace files, so an empty
                    // result is not treated as an error.
                    StructureAnswer.withMessage("No directive “@${reference.name}” is declared in this workspace (it may be built-in).")
                } else {
                    StructureAnswer(directives.mapNotNull { declHit(index, it) })
                }
            }
            GqlRefKind.VARIABLE -> {
                val operationSpan = reference.opSpan
                val declaration =
                    document.varDecls.firstOrNull {
                        // A reference with no enclosing operation (null opSpan) never resolves,
                        // even if a declaration also has a null opSpan.
                        it.name == reference.name && operationSpan != null && it.opSpan == operationSpan
                    }
                if (declaration != null) {
                    // The detail keeps the leading dollar sign, e.g. "$id" for a variable named
                    // id.
                    StructureAnswer(listOf(document.source.toHit(document.path, declaration.span, "variable", "$${declaration.name}")))
                } else {
                    StructureAnswer.withMessage("No variable “$${reference.name}” is declared on this operation.")
                }
            }
        }

    private fun fieldSelectionAnswer(index: SchemaIndex, selection: GqlFieldSelection): StructureAnswer {
        // __typename is valid on any object type and has no schema declaration, so resolving it
        // would always fail.
        if (selection.fieldName == "__typename") {
            return StructureAnswer.withMessage("__typename is a built-in GraphQL introspection field.")
        }
        val fields = index.resolveFields(selection)
        return if (fields.isEmpty()) {
            StructureAnswer.withMessage("No schema field “${selection.fieldName}” was found in this workspace.")
        } else {
            StructureAnswer(fields.mapNotNull { fieldHit(index, it) })
        }
    }

    private fun argSelectionAnswer(index: SchemaIndex, selection: GqlArgSelection): StructureAnswer {
        val arguments = index.resolveArgs(selection)
        return if (arguments.isEmpty()) {
            StructureAnswer.withMessage("No argument “${selection.argName}” was found on field “${selection.field.fieldName}”.")
        } else {
            StructureAnswer(arguments.mapNotNull { argHit(index, it) })
        }
    }

    private fun refUsagesAnswer(index: SchemaIndex, document: GqlIndex, reference: GqlRef): StructureAnswer {
        if (reference.kind == GqlRefKind.VARIABLE) {
            val declaration = document.varDecls.firstOrNull { it.name == reference.name && it.opSpan == reference.opSpan }
            return declaration?.let { variableUsages(document, it) }
                ?: StructureAnswer.withMessage("No usages of variable “$${reference.name}”.")
        }
        // References are matched by kind and name only, not resolved. A fragment and a type with
        // the same name stay apart because their kinds differ.
        val hits = index.documents.flatMap { other ->
            other.refs
                .filter { it.kind == reference.kind && it.name == reference.name }
                .map { other.source.toHit(other.path, it.span, "reference", null, it.container) }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No references to “${reference.name}” were found in this workspace.")
        } else {
            StructureAnswer(hits)
        }
    }

    /** Types (incl. enums/inputs/scalars), fragments and directives: every reference of same kind + name. */
    private fun declUsages(index: SchemaIndex, decl: GqlDecl): StructureAnswer {
        // Every other declaration kind (type, interface, union, enum, input, scalar) is referenced
        // as TYPE.
        val kind =
            when (decl.kind) {
                "fragment" -> GqlRefKind.FRAGMENT
                "directive" -> GqlRefKind.DIRECTIVE
                else -> GqlRefKind.TYPE
            }
        val hits = index.documents.flatMap { other ->
            other.refs
                .filter { it.kind == kind && it.name == decl.name }
                .map { other.source.toHit(other.path, it.span, "reference", null, it.container) }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No references to “${decl.name}” were found in this workspace.")
        } else {
            StructureAnswer(hits)
        }
    }

    private fun fieldUsages(index: SchemaIndex, decl: GqlFieldDecl): StructureAnswer {
        val hits = index.documents.flatMap { other ->
            other.fieldSelections
                .filter { selection ->
                    selection.fieldName == decl.name &&
                        index.resolveFields(selection).any { field ->
                            field.ownerType == decl.ownerType && field.name == decl.name
                        }
                }
                .map { other.source.toHit(other.path, it.span, "reference", null, it.container) }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No query or fragment selects “${decl.ownerType}.${decl.name}”.")
        } else {
            StructureAnswer(hits)
        }
    }

    private fun argUsages(index: SchemaIndex, decl: GqlArgDecl): StructureAnswer {
        val hits = index.documents.flatMap { other ->
            other.argSelections
                .filter { selection ->
                    selection.argName == decl.name &&
                        index.resolveArgs(selection).any { argument ->
                            argument.ownerType == decl.ownerType &&
                                argument.fieldName == decl.fieldName &&
                                argument.name == decl.name
                        }
                }
                .map { other.source.toHit(other.path, it.span, "reference", null, it.container) }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No query passes argument “${decl.name}” to “${decl.ownerType}.${decl.fieldName}”.")
        } else {
            StructureAnswer(hits)
        }
    }

    /**
     * Variables are scoped to one operation, so only this document is searched, and references
     * must share the declaration's opSpan.
     */
    private fun variableUsages(document: GqlIndex, decl: GqlVarDecl): StructureAnswer {
        val hits = document.refs
            .filter {
                it.kind == GqlRefKind.VARIABLE &&
                    it.name == decl.name &&
                    it.opSpan == decl.opSpan
            }
            .map { document.source.toHit(document.path, it.span, "reference", null, it.container) }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No references to variable “$${decl.name}” in this operation.")
        } else {
            StructureAnswer(hits)
        }
    }

    private fun declHit(index: SchemaIndex, decl: GqlDecl): StructureHit? =
        index.findDocument(decl.file)?.let { doc ->
            doc.source.toHit(decl.file, decl.span, decl.kind, "${decl.kind} ${decl.name}")
        }

    private fun fieldHit(index: SchemaIndex, decl: GqlFieldDecl): StructureHit? =
        index.findDocument(decl.file)?.let { doc ->
            val detail = listOfNotNull("${decl.ownerType}.${decl.name}", decl.typeText).joinToString(" : ")
            doc.source.toHit(decl.file, decl.span, "field", detail, container = decl.ownerType)
        }

    private fun argHit(index: SchemaIndex, decl: GqlArgDecl): StructureHit? =
        index.findDocument(decl.file)?.let { doc ->
            val detail =
                listOfNotNull("${decl.ownerType}.${decl.fieldName}(${decl.name})", decl.typeText)
                    .joinToString(" : ")
            doc.source.toHit(decl.file, decl.span, "argument", detail, container = "${decl.ownerType}.${decl.fieldName}")
        }

    private companion object {
        /**
         * These are compared against lowercased extensions, so entries must stay lowercase.
         */
        val extensions = setOf("graphql", "graphqls", "gql")
        val builtInScalars = setOf("ID", "String", "Int", "Float", "Boolean")
        val declarationKinds = setOf("type", "interface", "union", "enum", "input", "scalar")
    }
}
