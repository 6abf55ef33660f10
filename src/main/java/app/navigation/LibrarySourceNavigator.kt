package app.navigation

import com.altatix.cache.ExpiringCache
import com.altatix.cache.MemoryPolicy
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationTarget
import com.altatix.navigation.LibrarySource
import com.altatix.sourceparser.declaration.MemberOverrides
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * Keeps track of library sources opened through navigation, reads their text through a cache
 * and searches them and their neighbouring files for declarations.
 */
class LibrarySourceNavigator(
  scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
  maxBytes: Long = 24L * 1024 * 1024,
  ttl: Duration = DEFAULT_TTL,
  clock: (() -> Long)? = null,
) {

  private val sourceCache = ConcurrentHashMap<String, LibrarySource>()
  /**
   * The cache holds at most 16 texts within maxBytes (24 MiB by default), measured with
   * estimateSize, each expiring after ttl (5 minutes by default).
   */
  val textCache = ExpiringCache<String, String>(
    scope, MemoryPolicy(maxCount = 16, ttl = ttl, maxBytes = maxBytes), clock, sizeOf = ::estimateSize,
  )

  /** Registers the source under a short hash of its adapter id and uri so it can be found again by id. */
  fun getOrCreateSource(uri: String, adapterId: String, project: String): LibrarySource {
    // The id is the first 20 hex characters of the SHA-256 of adapterId, a newline and uri. The same
    // pair always gives the same id, and computeIfAbsent keeps the first source registered under
    // it, so a later call with a different project still returns the original project.
    val id = sha256Hex("$adapterId\n$uri").take(20)
    return sourceCache.computeIfAbsent(id) { newSource(uri, adapterId, project, it) }
  }

  private fun newSource(uri: String, adapterId: String, project: String, id: String): LibrarySource {
    return LibrarySource(id, uri, adapterId = adapterId, label = SourcePaths.toDisplayPath(uri), project = project)
  }

  fun findSourceByUri(uri: String): LibrarySource? {
    return if (uri.startsWith("lib:")) {
      // "lib:" URIs carry the source id as their first path segment, so "lib:abc123/Foo.java"
      // looks up "abc123". Unknown ids give null.
      sourceCache[uri.removePrefix("lib:").substringBefore('/')]
    } else {
      null
    }
  }

  fun invalidate(sourceId: String? = null) {
    if (sourceId == null) {
      textCache.clear()
    } else {
      textCache.removeIf { it == sourceId }
    }
  }

  fun clearAll() {
    sourceCache.clear()
    textCache.clear()
  }

  suspend fun readLibraryText(
    source: LibrarySource, server: LanguageServerHandle?, document: DocumentSource?,
  ): String {
    return textCache.getOrLoad(source.id) { loadLibraryText(source, server, document) }
  }

  private suspend fun loadLibraryText(
    source: LibrarySource,
    server: LanguageServerHandle?,
    document: DocumentSource?,
  ): String {
    if (source.isFile) return runInterruptible(Dispatchers.IO) {
      readFileText(Path.of(URI(source.uri)))
    }
    // Sources are tried in this order: disk, then the document's own content scheme, then the jar
    // entry, then the language server's reader. A `.class` jar entry yields null from
    // readJarEntryText and falls through to the server.
    if (document != null && source.uri.substringBefore(':') in document.capabilities().contentSchemes) {
      return runOnServer(server) { document.readContent(uri = source.uri) }
    }
    if (source.uri.startsWith("jar:")) {
      val text = runInterruptible(Dispatchers.IO) { readJarEntryText(uri = source.uri) }
      if (text != null) return text
    }
    // With no reader, 415 is thrown before the missing-document check, so 410 only appears when a
    // reader exists.
    val reader = server?.reader() ?: throw CodedException(
      415, "This library source cannot be read.",
    )
    if (document == null) throw CodedException(
      410, "That library source is no longer open; follow the reference from your code again.",
    )
    return runOnServer(server) { reader(document, source.uri) } ?: throw CodedException(
      404, "The ${server.languageName()} language server has no source for this class.",
    )
  }

  /** Runs a language-server call so a failure surfaces as a coded error. */
  private suspend fun <T> runOnServer(server: LanguageServerHandle?, call: suspend () -> T): T {
    // Only LanguageServerFailure becomes a 502. Other exceptions, cancellation included, pass
    // through unchanged.
    return try {
      call()
    } catch (error: LanguageServerFailure) {
      System.err.println("Navigation: reading a library source failed: $error")
      throw CodedException(
        502, "The ${server?.languageName() ?: "language"} server could not read it. Try again.",
      )
    }
  }

  /** Reads a source file from disk, refusing missing or oversized files. */
  private fun readFileText(path: Path): String {
    if (!Files.isRegularFile(path)) {
      throw CodedException(404, "${path.fileName} is no longer on disk.")
    }
    // The size is checked before reading, so files over 20,480,000 bytes are never loaded.
    if (Files.size(path) > MAX_SOURCE_BYTES) {
      throw CodedException(413, "${path.fileName} is too large to open.")
    }
    return Files.readString(path, Charsets.UTF_8)
  }

  /**
   * Reads one entry out of a jar, or `null` for `.class` entries so the caller can ask the
   * language server instead.
   */
  private fun readJarEntryText(uri: String): String? {
    val (jarPath, entryPath) = SourcePaths.splitJarUrl(uri)
    if (entryPath.endsWith(".class")) return null
    return ZipFile(jarPath).use { zip ->
      val entry = zip.getEntry(entryPath)
        ?: throw CodedException(404, "$entryPath is not in ${jarPath.substringAfterLast('/')}.")
      // A size of -1 means the size is unknown. The readNBytes cap still bounds the read to
      // MAX_SOURCE_BYTES.
      if (entry.size > MAX_SOURCE_BYTES) {
        throw CodedException(413, "$entryPath is too large to open.")
      }
      zip.getInputStream(entry).use { stream ->
        String(stream.readNBytes(MAX_SOURCE_BYTES.toInt()), Charsets.UTF_8)
      }
    }
  }

  /**
   * Finds declarations of [name] in [text] and in the other source files of the same jar or
   * directory.
   */
  suspend fun findDefinitions(source: LibrarySource, text: String, name: String): List<NavigationTarget> {
    return runInterruptible(Dispatchers.IO) { collectTargets(source = source, text, name) }
  }

  private fun isSourceFileName(name: String): Boolean {
    return name.endsWith(".java") || name.endsWith(".kt")
  }

  /**
   * Finds URIs of the requested files next to [source]: inside its jar, or in its directory.
   * Empty for sources that are neither.
   */
  suspend fun findSourceUris(
    source: LibrarySource,
    sourceJarNames: List<String>,
    requests: List<String>,
  ): List<String> {
    return runInterruptible(Dispatchers.IO) {
      findSourcePaths(source = source, sourceJarNames, requests)
    }
  }

  /** Reads the text at a `file:` or `jar:` URI, or `null` when it cannot be read. */
  suspend fun readUriText(uri: String): String? {
    return runInterruptible(Dispatchers.IO) { readTextFromUri(uri) }
  }

  private fun addDeclarationTargets(
    name: String, targets: MutableList<NavigationTarget>, uri: String,
    label: String, text: String,
  ) {
    val declarations = MemberOverrides.findDeclarations(label, text, name)
    for (declaration in declarations) {
      val start = Position(declaration.place.line, declaration.place.character)
      // The span stays on one line and ends the length of the declaration's name after its start.
      val end = Position(declaration.place.line, declaration.place.character + declaration.name.length)
      val span = Range(start, end)
      targets += NavigationTarget(uri, span, span)
    }
  }

  private fun isOtherSourceFile(sourcePath: Path?, path: Path): Boolean {
    return Files.isRegularFile(path) && path != sourcePath && isSourceFileName(path.fileName.toString())
  }

  private fun scanFileForDeclarations(name: String, targets: MutableList<NavigationTarget>, file: Path) {
    // Files over 512 KiB are skipped unread. A file that fails to read as UTF-8 is skipped without
    // ending the scan.
    if (Files.size(file) > MAX_SCANNED_FILE_BYTES) return
    val text = runCatching { Files.readString(file, Charsets.UTF_8) }.getOrNull() ?: return
    // This cheap substring test avoids parsing files that cannot mention name.
    if (!text.contains(name)) return
    val uri = file.toUri().toString()
    addDeclarationTargets(
      name = name, targets = targets, uri = uri,
      label = file.fileName.toString(), text = text,
    )
  }

  /**
   * Collects declarations of [name] from [text] and from a bounded number of sibling source files,
   * dropping duplicates at the same position.
   */
  private fun collectTargets(
    source: LibrarySource, text: String,
    name: String,
  ): List<NavigationTarget> {
    val targets = mutableListOf<NavigationTarget>()
    // A class label is searched as if it were Java, so "Foo.class" becomes "Foo.java".
    val label = source.label.replace(oldValue = ".class", newValue = ".java")
    addDeclarationTargets(
      name = name, targets = targets, uri = source.uri, label = label, text = text,
    )
    if (source.uri.startsWith("jar:")) {
      val (jarPath, entryPath) = SourcePaths.splitJarUrl(source.uri)
      val archive = Path.of(jarPath)
      if (Files.isRegularFile(archive)) {
        val archiveUri = archive.toUri().toString()
        // If the jar cannot be opened or read, the targets collected from text alone are returned.
        runCatching {
          ZipFile(jarPath).use { zip ->
            var scanned = 0
            for (entry in zip.entries()) {
              // The count covers only entries actually read, up to 1,500. Entries skipped by name
              // or size do not use up the budget.
              if (scanned >= MAX_SCANNED_FILES) break
              // The current source's own entry is skipped because its text was already searched
              // above.
              if (entry.isDirectory || entry.name == entryPath) continue
              if (!isSourceFileName(entry.name)) continue
              if (entry.size > MAX_SCANNED_FILE_BYTES) continue
              scanned++
              val content = zip.getInputStream(entry).use { stream ->
                String(stream.readNBytes(MAX_SCANNED_FILE_BYTES.toInt()), Charsets.UTF_8)
              }
              if (!content.contains(name)) continue
              // Targets point into the archive by its file URI, for example
              // "jar:file:/libs/a.jar!/pkg/B.java".
              val uri = "jar:$archiveUri!/${entry.name}"
              addDeclarationTargets(
                name = name, targets = targets, uri = uri,
                label = entry.name, text = content,
              )
            }
          }
        }
      }
    } else if (source.isFile) {
      val file = runCatching { Path.of(URI(source.uri)) }.getOrNull()
      val folder = file?.parent
      if (folder != null && Files.isDirectory(folder)) {
        runCatching {
          Files.list(folder).use { listing ->
            listing
              .filter { isOtherSourceFile(sourcePath = file, it) }
              .limit(MAX_SCANNED_FILES.toLong())
              .forEach {
                scanFileForDeclarations(
                  name = name, targets = targets,
                  file = it,
                )
              }
          }
        }
      }
    }
    // Only the first target for each uri, line and start character is kept. The current source's
    // targets were added first, so they win over duplicates from siblings.
    val seen = HashSet<Triple<String, Int, Int>>()
    return targets.filter {
      seen.add(
        Triple(
          it.uri, it.selectionRange.start.line,
          it.selectionRange.start.character,
        ),
      )
    }
  }

  private fun findInZip(
    zip: ZipFile, archiveUri: String,
    sourceJarNames: List<String>,
    requests: List<String>,
  ): List<String> {
    // An exact match on a source jar name beats everything else and returns that single URI.
    for (name in sourceJarNames) {
      if (zip.getEntry(name) != null) return listOf("jar:$archiveUri!/$name")
    }
    val loose = mutableListOf<String>()
    for (entry in zip.entries()) {
      if (entry.isDirectory) continue
      // A source jar name found as a nested entry also returns at once, discarding any loose
      // matches collected so far.
      if (sourceJarNames.any { entry.name.endsWith("/$it") }) {
        return listOf("jar:$archiveUri!/${entry.name}")
      }
      if (requests.any { entry.name == it || entry.name.endsWith("/$it") }) {
        loose += "jar:$archiveUri!/${entry.name}"
      }
      // At most 10 loose matches are returned.
      if (loose.size >= 10) break
    }
    return loose
  }

  private fun findSourcePaths(
    source: LibrarySource, sourceJarNames: List<String>,
    requests: List<String>,
  ): List<String> {
    if (source.uri.startsWith("jar:")) {
      val (jarPath) = SourcePaths.splitJarUrl(source.uri)
      val jar = Path.of(jarPath)
      if (!Files.isRegularFile(jar)) return emptyList()
      val archiveUri = jar.toUri().toString()
      return runCatching {
        ZipFile(jarPath).use { zip ->
          findInZip(
            zip = zip, archiveUri = archiveUri,
            sourceJarNames = sourceJarNames, requests = requests,
          )
        }
      }
        .getOrDefault(emptyList())
    }
    if (source.isFile) {
      val directory = runCatching { Path.of(URI(source.uri)).parent }.getOrNull() ?: return emptyList()
      // Requests resolve against the source's directory. Only existing regular files are kept, in
      // request order.
      return requests.map { directory.resolve(it) }
        .filter { Files.isRegularFile(it) }
        .map { it.toUri().toString() }
    }
    return emptyList()
  }

  /** Reads the text behind a `file:` or `jar:` URI; any other scheme or failure gives `null`. */
  private fun readTextFromUri(uri: String): String? {
    // Any failure, including coded errors for missing or oversized files, becomes null.
    return runCatching {
      when {
        uri.startsWith("file:") -> readFileText(Path.of(URI(uri)))
        uri.startsWith("jar:") -> readJarEntryText(uri = uri)
        else -> null
      }
    }.getOrNull()
  }

  companion object {
    private val DEFAULT_TTL: Duration = Duration.ofMinutes(5)

    /** Largest source file that will be opened. */
    private const val MAX_SOURCE_BYTES = 20_480_000L

    /** Per-file ceiling for text scanned while locating a declaration, well under [MAX_SOURCE_BYTES]. */
    private const val MAX_SCANNED_FILE_BYTES = 512L * 1024

    /** Upper bound on files examined per lookup. */
    private const val MAX_SCANNED_FILES = 1_500

    fun sha256Hex(input: String): String {
      val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
      // The result is lowercase hex, 64 characters for the 32-byte digest.
      return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    private fun estimateSize(text: String): Long {
      // The estimate is 64 bytes of overhead plus two bytes per UTF-16 char, so a 1,000-char text
      // counts as 2,064.
      return 64L + text.length * 2L
    }
  }
}
