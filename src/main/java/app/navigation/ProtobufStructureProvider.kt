/*
 * Answers caret queries in .proto files by building a fresh ProtoIndex for each request, locating
 * the import, declaration or type reference under the caret offset, and branching on its kind.
 * analyze moves toward definitions: the imported file, or the declarations a type reference names.
 * analyzeFallback moves the other way: the files that import the same path, or every reference to
 * the resolved type. Both use resolveImportPath, and neither keeps state between calls.
 */
package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.proto.ProtoAt
import com.altatix.navigation.structure.proto.ProtoDecl
import com.altatix.navigation.structure.proto.ProtoImport
import com.altatix.navigation.structure.proto.ProtoTypeRef
import java.nio.file.Path

class ProtobufStructureProvider : StructureProvider {
  override val title: String = "Protobuf"

  /**
   * Only the file-name suffix is checked, case-insensitively, so "A.PROTO" qualifies and root
   * plays no part.
   */
  override fun handlesFile(root: Path, file: Path): Boolean = file.fileName.toString().endsWith(".proto", ignoreCase = true)

  override fun analyze(input: StructureInput): StructureAnswer {
    val index = ProtoIndex(input.sourcePath, input.targetPath, input.pathIndex)
    val file = index.fileAt(input.targetPath)
      ?: return StructureAnswer.withMessage("Put the caret on a Protobuf message, enum, service, type reference or import path.")
    val at = file.findAt(input.offset)
      ?: return StructureAnswer.withMessage("Put the caret on a Protobuf message, enum, service, type reference or import path.")
    return when (at) {
      is ProtoAt.Import -> importAnswer(index, file, at.imp)
      is ProtoAt.Decl -> referencesAnswer(index, at.decl)
      is ProtoAt.TypeRef -> typeDeclarationsAnswer(index, file, at.ref)
    }
  }

  override fun analyzeFallback(input: StructureInput): StructureAnswer {
    val index = ProtoIndex(input.sourcePath, input.targetPath, input.pathIndex)
    val file = index.fileAt(input.targetPath)
      ?: return StructureAnswer.withMessage("Put the caret on a Protobuf message, enum, service, type reference or import path.")
    val at = file.findAt(input.offset)
      ?: return StructureAnswer.withMessage("Put the caret on a Protobuf message, enum, service, type reference or import path.")
    return when (at) {
      is ProtoAt.Import -> {
        val resolved = resolveImportPath(index, file.path, at.imp.path)
          ?: return StructureAnswer.withMessage("Imported file “${at.imp.path}” was not found in this workspace.")
        importersAnswer(index, resolved, at.imp.path)
      }
      is ProtoAt.Decl -> referencesAnswer(index, at.decl)
      is ProtoAt.TypeRef -> {
        // When several declarations match, only the first is used for the reference search.
        val decl = index.resolveDecls(file, at.ref).firstOrNull()
          ?: return StructureAnswer.withMessage("No Protobuf type named “${at.ref.raw}” was found in this workspace.")
        referencesAnswer(index, decl)
      }
    }
  }

  private fun importAnswer(index: ProtoIndex, file: ProtoFile, imp: ProtoImport): StructureAnswer {
    val resolved = resolveImportPath(index, file.path, imp.path)
      ?: return StructureAnswer.withMessage("Imported proto “${imp.path}” was not found in this workspace (it may be a well-known or external proto).")
    val target = index.fileAt(resolved)
      ?: return StructureAnswer.withMessage("Could not read “${imp.path}”.")
    // The hit points at Span(0, 0), the start of the imported file, rather than at any declaration
    // in it.
    return StructureAnswer(listOf(target.content.toHit(resolved, Span(0, 0), "import", imp.path)))
  }

  // Tries the workspace root, then the importing file's folder, then any indexed file whose relative path ends with the import.
  private fun resolveImportPath(index: ProtoIndex, from: Path, importPath: String): Path? {
    // Stripping leading slashes keeps resolve from treating "/a.proto" as an absolute path that
    // discards the root.
    val relative = importPath.trimStart('/')
    val direct = index.root.resolve(relative).normalize()
    if (index.fileAt(direct) != null) {
      return direct
    }
    val sibling = from.parent?.resolve(relative)?.normalize()
    // The startsWith check rejects sibling paths that "../" segments push outside the workspace
    // root.
    if (sibling != null && sibling.startsWith(index.root) && index.fileAt(sibling) != null) {
      return sibling
    }
    // The first match in allFiles order wins. For example, the import "foo/bar.proto" matches
    // "x/foo/bar.proto" but not "xfoo/bar.proto", because of the "/" prefix.
    return index.allFiles.firstOrNull { candidate ->
      val candidatePath = index.root.relativize(candidate.path).toString().replace('\\', '/')
      candidatePath == relative || candidatePath.endsWith("/$relative")
    }?.path
  }

  private fun typeDeclarationsAnswer(index: ProtoIndex, file: ProtoFile, ref: ProtoTypeRef): StructureAnswer {
    val decls = index.resolveDecls(file, ref)
    if (decls.isEmpty()) {
      return StructureAnswer.withMessage("No Protobuf message or enum named “${ref.raw}” was found in this workspace.")
    }
    // Declarations whose file is absent from the index are dropped, so the answer can hold an
    // empty hit list with no message.
    val hits = decls.mapNotNull { declarationHit(index, it) }
    return StructureAnswer(hits)
  }

  private fun referencesAnswer(index: ProtoIndex, decl: ProtoDecl): StructureAnswer {
    val hits = index.allFiles.flatMap { owner ->
      owner.typeRefs
        .filter { ref -> index.resolveDecls(owner, ref).any { it.qualified == decl.qualified && it.file == decl.file } }
        .map { ref -> owner.content.toHit(owner.path, ref.span, "reference", null, ref.container) }
    }
    return if (hits.isEmpty()) {
      StructureAnswer.withMessage("No references to “${decl.qualified}” were found in this workspace.")
    } else {
      StructureAnswer(hits)
    }
  }

  private fun importersAnswer(index: ProtoIndex, target: Path, importPath: String): StructureAnswer {
    val hits = index.allFiles.flatMap { owner ->
      owner.imports
        .filter { imp -> resolveImportPath(index, owner.path, imp.path) == target }
        .map { imp -> owner.content.toHit(owner.path, imp.span, "reference", null, "import") }
    }
    return if (hits.isEmpty()) {
      StructureAnswer.withMessage("No .proto file imports “$importPath”.")
    } else {
      StructureAnswer(hits)
    }
  }

  private fun declarationHit(index: ProtoIndex, decl: ProtoDecl): StructureHit? {
    // The declaration's file must be in the index for its content to be read. Otherwise the hit is
    // skipped.
    val file = index.fileAt(decl.file) ?: return null
    return file.content.toHit(decl.file, decl.span, decl.kind, decl.qualified)
  }

  private companion object
}
