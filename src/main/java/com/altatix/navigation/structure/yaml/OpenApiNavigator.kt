/*
 * Provides navigation in OpenAPI and Swagger YAML files, moving from a `$ref` value to the entry
 * it points at, or from a component declaration to every `$ref` that targets it. Both entry points
 * parse the current source and try three lookups in a fixed order: YAML anchors and aliases, then
 * `$ref` values under the caret, then component keys. A raw ref is split into a file and a JSON
 * Pointer, which are then compared or walked against parsed documents. Reverse lookups read every
 * YAML file in the index and resolve each ref against the file that declares it.
 */
package com.altatix.navigation.structure.yaml

import app.navigation.StructureInput
import app.navigation.StructureProvider
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import java.nio.file.Files
import java.nio.file.Path

/**
 * Follows OpenAPI references in the current YAML file:
 *
 * - `$ref: ...` values, pointing into the same file or into another file
 * - component entries under `components`, `definitions`, `parameters`, and `responses`
 *
 * Referenced files must resolve inside the opened folder; `http://` and
 * `https://` refs are not followed.
 */
class OpenApiNavigator : StructureProvider {

    override val title = "OpenAPI"

    /**
     * The decision is made from the file name alone; whether the content is OpenAPI is checked
     * later by accepts.
     */
    override fun handlesFile(root: Path, file: Path): Boolean =
        YamlDoc.Parser.isYamlFile(file.fileName.toString())

    override fun accepts(input: StructureInput): Boolean {
        // Only the first YAML document in the stream is checked, so a multi-document file
        // qualifies only by its first document.
        val doc = YamlDoc.Parser.parse(input.targetPath, input.locator.source).firstOrNull()
            ?: return false
        return isOpenApiDoc(doc)
    }

    /**
     * Goes to the declaration. Anchor and alias handling comes first so that a caret on an alias
     * inside a `$ref` mapping resolves as YAML rather than as a ref.
     */
    override fun analyze(input: StructureInput): StructureAnswer {
        val docs = YamlDoc.Parser.parse(input.targetPath, input.locator.source)
        val doc = docs.firstOrNull() ?: return StructureAnswer.withMessage(message)
        val offset = input.offset

        // A non-null result means the caret is on an anchor or alias, and the lookup ends here. An
        // empty list is reported as an undeclared anchor.
        YamlDoc.Parser.anchorOrAliasHits(docs, offset)?.let { anchorHits ->
            return if (anchorHits.isEmpty()) {
                StructureAnswer.withMessage("YAML anchor not declared in this OpenAPI file.")
            } else {
                StructureAnswer(anchorHits)
            }
        }

        // Cursor on top of a `$ref` value: follow it.
        collectRefSites(doc).firstOrNull { it.span.contains(offset) }?.let { site ->
            return followRef(input, doc, site.raw)
        }

        // Cursor on top of a component declaration key: how is it referenced?
        pointerAt(doc, offset)?.let { pointer ->
            val hits = findRefsTo(input, doc.path, pointer)
            return if (hits.isEmpty()) {
                StructureAnswer.withMessage("No \$ref points to #$pointer.")
            } else {
                StructureAnswer(hits)
            }
        }

        return StructureAnswer.withMessage(message)
    }

    /**
     * The reverse of analyze: it lists usages instead of a target. A caret on a `$ref` finds the
     * other refs that resolve to the same file and pointer.
     */
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val docs = YamlDoc.Parser.parse(input.targetPath, input.locator.source)
        val doc = docs.firstOrNull() ?: return StructureAnswer.withMessage(message)
        val offset = input.offset

        YamlDoc.Parser.sameNameHits(docs, offset)?.let { aliasHits ->
            return if (aliasHits.isEmpty()) {
                StructureAnswer.withMessage("Nothing references this YAML anchor.")
            } else {
                StructureAnswer(aliasHits)
            }
        }

        // Cursor on top of a `$ref` value: find every `$ref` to the same target.
        collectRefSites(doc).firstOrNull { it.span.contains(offset) }?.let { site ->
            val resolved = resolveRefPath(input.sourcePath, doc.path, site.raw)
                ?: return StructureAnswer.withMessage("Could not resolve \$ref \"${site.raw}\".")
            val hits = findRefsTo(input, resolved.first, resolved.second)
            return if (hits.isEmpty()) {
                StructureAnswer.withMessage("No \$ref points to \"${site.raw}\".")
            } else {
                StructureAnswer(hits)
            }
        }

        pointerAt(doc, offset)?.let { pointer ->
            val hits = findRefsTo(input, doc.path, pointer)
            return if (hits.isEmpty()) {
                StructureAnswer.withMessage("No \$ref points to #$pointer.")
            } else {
                StructureAnswer(hits)
            }
        }

        return StructureAnswer.withMessage(message)
    }

    // -------- follow a $ref under the cursor --------

    private fun followRef(
        input: StructureInput,
        doc: YamlDoc,
        raw: String,
    ): StructureAnswer {
        // A null result covers http(s) refs, files outside the root and missing files, and all of
        // them share this message.
        val resolved = resolveRefPath(input.sourcePath, doc.path, raw)
            ?: return StructureAnswer.withMessage(
                "Referenced file in \"$raw\" was not found inside the opened folder.",
            )
        val (targetFile, pointer) = resolved

        // A ref back into the same file reuses the already parsed document instead of reading it
        // again through the index.
        val targetDoc = if (targetFile == doc.path) {
            doc
        } else {
            val text = input.pathIndex.readText(targetFile)
                ?: return StructureAnswer.withMessage("Could not read \"$raw\".")
            YamlDoc.Parser.parse(targetFile, text).firstOrNull()
                ?: return StructureAnswer.withMessage("Could not parse \"$raw\".")
        }

        // An empty pointer, as in `./pet.yaml`, targets the whole file, so the hit is placed at
        // offset 0 and labelled with its path relative to the root.
        if (pointer.isEmpty()) {
            val label = input.sourcePath.relativize(targetFile).toString().replace('\\', '/')
            return StructureAnswer(
                listOf(
                    targetDoc.locator.toHit(
                        path = targetFile,
                        span = Span(0, 0),
                        kind = "schema",
                        detail = label,
                    ),
                ),
            )
        }

        // For example, "/components/schemas/Pet" becomes [components, schemas, Pet]. The hit lands
        // on the key `Pet` with the container "components/schemas".
        val keys = splitPointer(pointer)
        val root = targetDoc.mappingRoot
        val entry = root?.entryAt(keys)
            ?: return StructureAnswer.withMessage(
                "Pointer \"#$pointer\" was not found in ${input.sourcePath.relativize(targetFile)}.",
            )
        return StructureAnswer(
            listOf(
                targetDoc.locator.toHit(
                    path = targetFile,
                    span = entry.keySpan,
                    kind = "component",
                    detail = "#$pointer",
                    container = keys.dropLast(1).joinToString("/"),
                ),
            ),
        )
    }

    // -------- find references pointing at a definition --------

    private fun findRefsTo(
        input: StructureInput,
        target: Path,
        pointer: String,
    ): List<StructureHit> {
        val hits = mutableListOf<StructureHit>()
        // The current file is listed first, and distinct keeps it from being searched twice when
        // the index also returns it.
        val candidates = (listOf(input.targetPath) +
            input.pathIndex.filterFiles { YamlDoc.Parser.isYamlFile(it) }).distinct()

        for (file in candidates) {
            val source = input.pathIndex.readText(file) ?: continue
            // A plain text check skips parsing files that cannot contain a ref.
            if (!source.contains("\$ref")) continue
            val doc = YamlDoc.Parser.parse(file, source).firstOrNull() ?: continue
            for (site in collectRefSites(doc)) {
                // Each ref is resolved relative to its own declaring file, so relative paths from
                // different folders can still match the same target.
                val resolved = resolveRefPath(input.sourcePath, file, site.raw) ?: continue
                if (resolved.first == target && resolved.second == pointer) {
                    hits.add(
                        doc.locator.toHit(
                            path = file,
                            span = site.span,
                            kind = "ref",
                            detail = site.raw,
                            container = site.container,
                        ),
                    )
                }
            }
        }
        return hits
    }

    /** Resolve a raw `$ref` string against the file that declared it. */
    private fun resolveRefPath(root: Path, file: Path, ref: String): Pair<Path, String>? {
        if (ref.startsWith("http://") || ref.startsWith("https://")) return null
        // Splits at the first '#'. For example, "common.yaml#/components/schemas/Pet" gives the
        // file "common.yaml" and the pointer "/components/schemas/Pet", while "#/definitions/Pet"
        // keeps the current file.
        val hash = ref.indexOf('#')
        val filePart = if (hash >= 0) ref.substring(0, hash) else ref
        val pointer = if (hash >= 0) ref.substring(hash + 1) else ""

        val target = if (filePart.isEmpty()) {
            file
        } else {
            // The path is resolved from the declaring file's folder and normalized so that ".."
            // segments collapse before the check that the target stays under root and is an
            // existing regular file.
            val resolved = file.parent.resolve(filePart).normalize()
            if (!resolved.startsWith(root) || !Files.isRegularFile(resolved)) return null
            resolved
        }
        return target to pointer
    }

    /**
     * Only keys at exactly the component depth produce a pointer: three levels under components,
     * such as components/schemas/Pet, or two levels under definitions, parameters or responses.
     * Each segment is escaped, so a key "a/b" becomes "a~1b" and matches pointers written in refs.
     */
    private fun pointerAt(doc: YamlDoc, offset: Int): String? {
        for ((keys, entry) in doc.flatEntries()) {
            if (!entry.keySpan.contains(offset)) continue
            if (keys.size == 3 && keys[0] == "components") {
                return "/" + keys.joinToString("/") { escapePointer(it) }
            }
            if (keys.size == 2 && keys[0] in setOf("definitions", "parameters", "responses")) {
                return "/" + keys.joinToString("/") { escapePointer(it) }
            }
        }
        return null
    }

    /**
     * Only scalar `$ref` values are collected. The container is made of the last two parent keys
     * joined with dots; for example, a ref under responses then 200 gives "responses.200", and a
     * top-level ref gives null.
     */
    private fun collectRefSites(doc: YamlDoc): List<RefSite> {
        val sites = mutableListOf<RefSite>()
        for ((keys, entry) in doc.flatEntries()) {
            if (entry.key != "\$ref") continue
            val value = entry.value as? YamlDoc.ScalarNode ?: continue
            sites.add(
                RefSite(
                    raw = value.value,
                    span = value.span,
                    container = keys.dropLast(1).takeLast(2).joinToString(".").ifEmpty { null },
                ),
            )
        }
        return sites
    }

    private data class RefSite(val raw: String, val span: Span, val container: String?)

    companion object {
        /**
         * The JSON Pointer escapes are undone with "~1" before "~0", so "~01" becomes "~1" rather
         * than "/". Empty segments, including those left by a trailing slash, are dropped.
         */
        fun splitPointer(pointer: String): List<String> =
            pointer.removePrefix("/")
                .split("/")
                .filter { it.isNotEmpty() }
                .map { it.replace("~1", "/").replace("~0", "~") }

        /**
         * The "~" character is escaped before "/", so the "~1" produced for a slash is not escaped
         * a second time.
         */
        fun escapePointer(segment: String): String =
            segment.replace("~", "~0").replace("/", "~1")

        /** Top-level signals that identify a file as an OpenAPI / Swagger document. */
        fun isOpenApiDoc(doc: YamlDoc): Boolean {
            // A non-empty openapi or swagger version, or a components key, marks the file as
            // OpenAPI. Otherwise a single `$ref` anywhere in the document is enough.
            val root = doc.mappingRoot ?: return false
            if (!root.scalarText("openapi").isNullOrEmpty()) return true
            if (!root.scalarText("swagger").isNullOrEmpty()) return true
            if (root.valueOf("components") != null) return true
            // Otherwise any $ref in the document counts.
            return doc.flatEntries().any { it.second.key == "\$ref" }
        }

        /**
         * This default reply is used by both analyze and analyzeFallback when no lookup applies.
         */
        private const val message =
            "Nothing to follow here. Put the caret on a \$ref value or a " +
                "components/definitions entry."
    }
}
