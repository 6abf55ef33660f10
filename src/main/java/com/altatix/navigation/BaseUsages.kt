/*
 * Finds the base-type members that a member override corresponds to. It parses the member at a
 * place, asks a language server for the declaration of each listed supertype, and parses that
 * declaration's text for a matching member. Both public methods drive the same breadth-first walk
 * and differ only in the walker callback, which decides what to record and whether to descend.
 * findUsages resolves every matching base member through a further definition request and gathers
 * the results concurrently, while findNearestTargets keeps only the matches at the smallest depth.
 * Documents opened from text the source did not already hold are closed when the walk ends.
 */
package com.altatix.navigation

import app.navigation.DocumentSource
import app.navigation.IoDispatchers
import app.navigation.NavigationDocument
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.declaration.MemberOverrides
import com.altatix.sourceparser.declaration.OverridingMember
import com.altatix.sourceparser.declaration.SupertypeMember
import com.altatix.sourceparser.usage.UsagePlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * projectText supplies a file's text by URI when source.readText has none; a null from both sends
 * that declaration to the walker with a null supertype, and both callers then stop descending
 * there.
 */
class BaseUsages(
    private val projectText: suspend (String) -> String?,
) {

    /**
     * One matching base member. owner comes from the parsed supertype, member is the overriding
     * member's name, and targets is empty when the definition request failed.
     */
    data class Found(
        val owner: String,
        val member: String,
        val targets: List<NavigationTarget>,
    )

    /**
     * Returns an empty list when no overriding member is parsed at place; otherwise one Found per
     * base that declares the member, in the order the walk met them.
     */
    suspend fun findUsages(
        source: DocumentSource,
        document: NavigationDocument,
        fileName: String,
        text: String,
        place: UsagePlace,
        serverLanguageId: (String) -> String?,
    ): List<Found> = coroutineScope {
        val overriding = withContext(IoDispatchers.io()) {
            MemberOverrides.findOverridingMember(fileName, text, place)
        } ?: return@coroutineScope emptyList()
        val deferred = mutableListOf<Deferred<Found>>()
        // Bases that lack the member are passed through to their own supertypes. The walk stops at
        // a base whose member does not override, or whose text or language id is unavailable.
        walkSupertypes(source, document, overriding, serverLanguageId) { scope, _, _, supertype, doc ->
            if (supertype == null) return@walkSupertypes false
            val at = supertype.member ?: return@walkSupertypes true
            // The async runs in the walk's inner scope, so walkSupertypes does not return, and its
            // finally does not close documents, until every buildFound has finished using doc.
            deferred += scope.async {
                buildFound(source, supertype.owner, overriding.name, doc, at)
            }
            supertype.overrides
        }
        /**
         * Every deferred has already completed here, because the walk's scope waited for them;
         * awaitAll keeps them in walk order.
         */
        deferred.awaitAll()
    }

    /**
     * Returns null when no overriding member is parsed at place, and an empty list when nothing is
     * recorded. A target is recorded for each matching base member and for each declaration whose
     * text or language id is unavailable.
     */
    suspend fun findNearestTargets(
        source: DocumentSource,
        document: NavigationDocument,
        fileName: String,
        text: String,
        place: UsagePlace,
        serverLanguageId: (String) -> String?,
    ): List<NavigationTarget>? {
        val overriding = withContext(IoDispatchers.io()) {
            MemberOverrides.findOverridingMember(fileName, text, place)
        } ?: return null
        val found = mutableListOf<Pair<Int, NavigationTarget>>()
        walkSupertypes(source, document, overriding, serverLanguageId) { _, depth, target, supertype, _ ->
            if (supertype == null) {
                // The supertype's own declaration is recorded, since its member cannot be looked
                // for.
                found += depth to target
                return@walkSupertypes false
            }
            val at = supertype.member ?: return@walkSupertypes true
            // The range covers the member name in the base's file; a name of length 3 at character
            // 8 gives characters 8 to 11, used as both range and selection range.
            val range = Range(
                Position(at.line, at.character),
                Position(at.line, at.character + overriding.name.length),
            )
            found += depth to NavigationTarget(target.uri, range, range)
            // Unlike findUsages, the walk never descends past a base that declares the member.
            false
        }
        // Matches at depths 2 and 3 give nearest 2, so only the depth-2 target is returned; two
        // matches both at depth 1 are both returned.
        val nearest = found.minOfOrNull { it.first } ?: return emptyList()
        return found.filter { it.first == nearest }.map { it.second }
    }

    /**
     * Only LanguageServerFailure is turned into null; any other exception type propagates to the
     * caller.
     */
    private suspend fun <T> callLanguageServer(call: suspend () -> T): T? =
        try {
            call()
        } catch (failure: LanguageServerFailure) {
            // A supertype walk tolerates a language server that cannot answer for one base:
            // an unanswered step is a missed step, not a failed search.
            System.err.println("Navigation: a language server could not answer about a base member: $failure")
            null
        }

    /**
     * document is non-null whenever walkSupertypes passes a supertype, the only case in which
     * findUsages calls this. A failed request still yields a Found, with no targets.
     */
    private suspend fun buildFound(
        source: DocumentSource,
        owner: String,
        member: String,
        document: NavigationDocument?,
        place: UsagePlace,
    ): Found {
        val result = callLanguageServer {
            source.findDefinition(
                document!!,
                Position(place.line, place.character),
                false,
            )
        }
        return Found(owner, member, result?.targets.orEmpty())
    }

    // Walks the supertype graph breadth-first, resolving one supertype place per language server
    // request. `walker` receives each resolved definition and returns whether to keep descending
    // through its supertypes. At most 8 distinct definitions are visited, and supertypes are
    // followed down to depth 4.
    private suspend fun walkSupertypes(
        source: DocumentSource,
        document: NavigationDocument,
        overriding: OverridingMember,
        serverLanguageId: (String) -> String?,
        walker: suspend (CoroutineScope, Int, NavigationTarget, SupertypeMember?, NavigationDocument?) -> Boolean,
    ) = coroutineScope {
        // SearchNode carries the document that owns its place: the subject's own document for
        // the subject's supertypes, and each definition's own document for the definitions
        // resolved while walking outward.
        val queue = ArrayDeque(
            overriding.supertypes.map { SearchNode(document, it, 1) }
        )
        // Keys of resolved declarations, so a base reached along two paths is parsed and reported
        // once; its size bounds the loop.
        val visited = HashSet<String>()
        val collected = mutableListOf<String>()
        try {
            coroutineScope {
                while (queue.isNotEmpty() && visited.size < 8) {
                    val node = queue.removeFirst()
                    val result = callLanguageServer {
                        source.findDeclaration(node.document, Position(node.place.line, node.place.character))
                    }
                    // An unanswered or empty request skips the node without counting toward the
                    // limit of 8.
                    val targetDefinition = result?.targets?.firstOrNull() ?: continue
                    val start = targetDefinition.selectionRange.start
                    val visitKey = "${targetDefinition.uri}:${start.line}:${start.character}"
                    if (!visited.add(visitKey)) continue
                    // The last URI segment, such as "Base.kt" from a URI ending in "/src/Base.kt",
                    // picks the language id and is passed to the parser.
                    val fileName = targetDefinition.uri.substringAfterLast('/')
                    val languageId = serverLanguageId(fileName)
                    val knownText = source.readText(targetDefinition.uri)
                    val sourceText = knownText ?: projectText(targetDefinition.uri)
                    if (languageId != null && sourceText != null) {
                        // When the parser finds no supertype member, the walker is not called and
                        // nothing beneath this declaration is queued.
                        val supertype = withContext(IoDispatchers.io()) {
                            MemberOverrides.findSupertypeMember(
                                fileName,
                                sourceText,
                                UsagePlace(start.line, start.character),
                                overriding.name,
                                overriding.arity,
                                Language.fromId(languageId),
                            )
                        } ?: continue
                        val definitionDocument = source.documentFor(targetDefinition.uri, languageId, sourceText)
                        // documents opened from text the source did not already know are released afterwards
                        if (knownText == null) {
                            collected += targetDefinition.uri
                        }
                        // A depth-4 node still reaches the walker but queues nothing; queued
                        // places lie in this definition's text, so they carry its document.
                        if (walker(this, node.depth, targetDefinition, supertype, definitionDocument) && node.depth < 4) {
                            for (place in supertype.supertypes) {
                                queue += SearchNode(definitionDocument, place, node.depth + 1)
                            }
                        }
                    } else {
                        // The return value is ignored because there is nothing to descend into.
                        walker(this, node.depth, targetDefinition, null, null)
                    }
                }
            }
        } finally {
            // Release the collected documents even when the walk failed or was cancelled.
            withContext(NonCancellable) {
                // NonCancellable lets the suspending closes run after cancellation, and
                // runCatching keeps one failed close from skipping the rest.
                for (uri in collected) runCatching { source.closeDocument(uri) }
            }
        }
    }

    /**
     * depth is 1 for the subject's direct supertypes and grows by one per level.
     */
    private class SearchNode(
        val document: NavigationDocument,
        val place: UsagePlace,
        val depth: Int,
    )
}
