package app.navigation

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.projectmodel.python.FileIndex
import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateRefScanner
import com.altatix.projectmodel.python.template.TemplateTarget
import java.nio.file.Path

/**
 * Structure navigation for Django templates. Go to Definition follows a template's name, a URL
 * name or a static file to what it names. Find Usages lists the references to a URL name, or the
 * views and templates that render, extend or include a template.
 */
class TemplateStructureProvider : StructureProvider {

  override val title = "Templates"

  /**
   * Python files are always in scope, and so is any file that FileIndex names as a template.
   */
  override fun handlesFile(root: Path, file: Path): Boolean {
    val name = file.fileName.toString()
    if (name.endsWith(".py")) return true
    if (FileIndex.isTemplateName(name)) return true
    // HTML files count only when their path runs through a templates directory.
    return FileIndex.isHtmlName(name) && root.relativize(file).any { it.toString() == "templates" }
  }

  override fun accepts(input: StructureInput): Boolean {
    // Other files are always accepted; a Python file only when the caret is on a template reference.
    if (!input.targetPath.fileName.toString().endsWith(".py")) return true
    // The scan uses the same forward-slash relative path that NavigationContext uses, so both see
    // the same references.
    return TemplateRefScanner.scan(relativePath(input), input.locator.source)
      .any { it.covers(input.offset) }
  }

  override fun analyze(input: StructureInput): StructureAnswer {
    val nav = NavigationContext(input)
    val ref = nav.findTemplateAtCaret()
      ?: return StructureAnswer.withMessage(
        "Go to Definition follows a template's name, {% extends %}, {% include %}, " +
          "{% url %} and {% static %}; Find Usages in a template lists the views that render it.",
      )
    return when (ref.target) {
      TemplateTarget.TEMPLATE -> hitsForFiles(nav, nav.index.filesFor(ref), "template").orIfEmpty(
        "No template named “${ref.value}” is in ${nav.templateRootsLabel()}.",
      )

      TemplateTarget.STATIC -> hitsForFiles(nav, nav.index.filesFor(ref), "static").orIfEmpty(
        "No static file “${ref.value}” is in ${nav.staticRootsLabel()}.",
      )

      // The lookup is given the referencing file as well as the name, so which patterns match can
      // depend on where the reference sits.
      TemplateTarget.URL_NAME -> urlHits(nav, nav.index.urlsNamedIn(ref.value, ref.file))
        .orIfEmpty(noUrlPatternMessage(nav, ref.value))
    }
  }

  override fun analyzeFallback(input: StructureInput): StructureAnswer {
    val nav = NavigationContext(input)
    val ref = nav.findTemplateAtCaret()
    if (ref != null && ref.target == TemplateTarget.URL_NAME) {
      // The caret's own reference is dropped, so it never appears as a usage of itself.
      return referenceHits(nav, nav.index.referencesToUrlName(ref.value, ref.file).filterNot { it == ref })
        .orIfEmpty("Nothing else names the URL “${ref.value}”.")
    }
    if (ref?.target == TemplateTarget.STATIC) {
      return StructureAnswer.withMessage(
        "Find Usages follows templates and URL names; a static file's uses are its {% static %} tags.",
      )
    }
    // The file used is the one the reference resolves to first (the unshadowed one), or else the
    // caret's own file. A Python file with no reference at the caret gets the hint message.
    val file = ref?.let { nav.index.filesFor(it).firstOrNull() }
      ?: nav.relativePath.takeIf { !it.endsWith(".py") }
      ?: return StructureAnswer.withMessage(
        "Go to Definition follows a template's name, {% extends %}, {% include %}, " +
          "{% url %} and {% static %}; Find Usages in a template lists the views that render it.",
      )
    val answer = referenceHits(nav, nav.index.referencesToFile(file))
    val renderer = nav.index.graph().viewsRendering(file).firstOrNull()
    return answer.orIfEmpty(
      renderer?.let { "${it.name} renders $file, but its file cannot be read." }
        ?: "No view renders $file, and no template extends or includes it.",
    )
  }

  private fun StructureAnswer.orIfEmpty(message: String): StructureAnswer =
    if (hits.isEmpty()) StructureAnswer.withMessage(message) else this

  private fun hitsForFiles(nav: NavigationContext, files: List<String>, kind: String): StructureAnswer {
    val hits = files.mapIndexed { i, file ->
      val loc = nav.fileFor(file)
      // A hit is made even when the file can't be read; its line text is then empty.
      val lineText = loc?.lineText(0).orEmpty()
      // The first file wins; every later one is listed as shadowed by it.
      StructureHit(
        nav.project.sourcePath.resolve(file),
        0, 0, 0, 0,
        if (i == 0) kind else "shadowed",
        if (i == 0) file else "not used: ${files.first()} is found first",
        null,
        lineText,
      )
    }
    return StructureAnswer(hits)
  }

  private fun urlHits(nav: NavigationContext, urls: List<DjangoUrl>): StructureAnswer {
    val hits = urls.flatMap { url ->
      val pattern = lineHit(
        nav, url.file, url.line, "url",
        "${url.path} → ${url.view?.reference ?: "no view"}", url.qualifiedName,
      )
      val view = url.view?.definition?.let { definition ->
        lineHit(
          nav, definition.file, definition.line, "view",
          "${definition.kind} ${definition.name}", url.qualifiedName,
        )
      }
      listOfNotNull(pattern, view)
    }
    return StructureAnswer(hits)
  }

  private fun referenceHits(nav: NavigationContext, refs: List<TemplateRef>): StructureAnswer {
    // References in files that can't be read are dropped rather than shown without text.
    val hits = refs.mapNotNull { ref ->
      nav.fileFor(ref.file)?.let { loc ->
        loc.toHit(
          nav.project.sourcePath.resolve(ref.file),
          Span(ref.start, ref.end),
          ref.kind,
          if (ref.implicit) "renders it by default" else null,
          ref.container,
        )
      }
    }
    return StructureAnswer(hits)
  }

  /**
   * The hit for a 1-based [line] of one of the project's files, spanning the line from its
   * indentation to its end; null when the file can't be read.
   */
  private fun lineHit(
    nav: NavigationContext,
    file: String,
    line: Int,
    kind: String,
    detail: String,
    qualifiedName: String,
  ): StructureHit? {
    val loc = nav.fileFor(file) ?: return null
    val lineStart = (line - 1).coerceAtLeast(0)
    val text = loc.lineText(lineStart)
    // For "    path('a/', v)" the indent is 4, so the span runs from column 4 to the line's end.
    val indent = text.length - text.trimStart().length
    return StructureHit(
      nav.project.sourcePath.resolve(file),
      lineStart, indent,
      lineStart, text.length,
      kind, detail, qualifiedName, text,
    )
  }

  private fun noUrlPatternMessage(nav: NavigationContext, name: String): String {
    val confs = nav.index.urlConfs()
    if (confs.isEmpty()) return "No Django project with a URLconf was found here, " +
      "so the URL “$name” cannot be followed."
    // URLconfs with no file are left out of the list.
    return "No URL pattern is named “$name” in ${confs.mapNotNull { it.second.file }.joinToString(", ")} " +
      "or what they include."
  }

  /**
   * The input together with an index over every file of the project plus the caret's file,
   * and a per-file cache of the files read for hits.
   */
  private class NavigationContext(val project: StructureInput) {
    val relativePath = relativePath(project)

    /**
     * Every project file is relative to the source root with forward slashes. The caret's file is
     * appended so it is indexed even if the path index doesn't yield it, and distinct() removes
     * the duplicate.
     */
    private val candidates = project.pathIndex
      .filterFiles { true }
      .map { project.sourcePath.relativize(it).toString().replace('\\', '/') } + relativePath

    // The index reads each candidate through the input's path index.
    val index = FileIndex(candidates.distinct()) { file ->
      project.pathIndex.readText(project.sourcePath.resolve(file))
    }

    /**
     * getOrPut treats a stored null as absent, so an unreadable file is read again on every
     * request.
     */
    private val fileCache = HashMap<String, SpanLocator?>()

    /**
     * When several references cover the caret, the first one reported wins.
     */
    fun findTemplateAtCaret(): TemplateRef? =
      index.templateRefsIn(relativePath, project.locator.source)
        .firstOrNull { it.covers(project.offset) }

    fun fileFor(file: String): SpanLocator? = fileCache.getOrPut(file) {
      project.pathIndex.readText(project.sourcePath.resolve(file))?.let(::SpanLocator)
    }

    fun templateRootsLabel(): String {
      val dirs = index.graph().templateRoots().map { it.dir }
      return if (dirs.isEmpty()) "any templates folder of this project" else dirs.joinToString(", ")
    }

    fun staticRootsLabel(): String {
      val dirs = index.graph().staticRoots().map { it.dir }
      return if (dirs.isEmpty()) "any static folder of this project" else dirs.joinToString(", ")
    }
  }

  private companion object RelativePaths {
    /** The input's target file relative to its source root, with forward slashes. */
    fun relativePath(input: StructureInput): String =
      input.sourcePath.relativize(input.targetPath).toString().replace('\\', '/')
  }
}
