/*
 * Turns a caret offset in a Compose YAML file into navigation targets. The entry points re-parse
 * the file on every call and build a ComposeIndex from the first YAML document only. buildIndex
 * walks each service once to collect top-level entries, name references and file references.
 * analyze tries anchors and aliases, then file references, then name references, then declared
 * entry keys, and returns at the first match. analyzeFallback lists usages of whatever the caret
 * names. File targets are followed only when they normalize to a regular file under
 * input.sourcePath.
 */
package com.altatix.navigation.structure.yaml

import app.navigation.SpanLocator
import app.navigation.StructureInput
import app.navigation.StructureProvider
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.yaml.YamlDoc.MappingNode as YamlMapping
import com.altatix.navigation.structure.yaml.YamlDoc.ScalarNode as YamlScalar
import com.altatix.navigation.structure.yaml.YamlDoc.SequenceNode as YamlSequence
import java.nio.file.Files
import java.nio.file.Path

/**
 * Docker Compose navigation. From `depends_on` / `extends` / `volumes` /
 * `networks` / `secrets` / `configs` to the service or top-level entry it names (also across
 * `extends.file`), from `env_file` / `build.dockerfile` to the file, and between YAML anchors
 * and the places that use them.
 */
class DockerComposeNavigator : StructureProvider {
    override val title: String = "Docker Compose"

    /**
     * The decision rests on the file name alone; root is not consulted.
     */
    override fun handlesFile(root: Path, file: Path): Boolean =
        FileMatcher.isComposeFileName(file.fileName.toString())

    /**
     * The order of checks sets precedence: anchors and aliases win over everything else, and a
     * declared entry key is only reached when no reference span contains the offset.
     */
    override fun analyze(input: StructureInput): StructureAnswer {
        val docs = YamlDoc.parse(input.targetPath, input.locator.source)
        val primary = docs.firstOrNull()
            ?: return StructureAnswer.withMessage(
                "Nothing to follow here. Put the caret on depends_on, extends, volumes, networks, secrets, configs, env_file, or build.dockerfile.",
            )
        val offset = input.offset

        // A non-null result ends the lookup; an empty list means an alias was hit without a
        // matching anchor.
        YamlDoc.anchorOrAliasHits(docs, offset)?.let { hits ->
            return if (hits.isEmpty()) {
                StructureAnswer.withMessage("YAML anchor not declared in this Compose file.")
            } else {
                StructureAnswer(hits)
            }
        }

        val index = buildIndex(primary)

        // baseDir is the Compose file's directory, or the build context for a dockerfile.
        // normalize removes `..` before the containment check, so with baseDir /work/app and
        // relativePath ../x.env the target /work/x.env passes only if sourcePath is /work or an
        // ancestor.
        index.fileRefs.firstOrNull { it.span.contains(offset) }?.let { file ->
            val target = file.baseDir.resolve(file.relativePath).normalize()
            if (target.startsWith(input.sourcePath) && Files.isRegularFile(target)) {
                val text = input.pathIndex.readText(target)
                if (text != null) {
                    val locator = SpanLocator(text)
                    // The display label always uses forward slashes, so `docker\Dockerfile` is
                    // shown as `docker/Dockerfile`.
                    val relative = input.sourcePath.relativize(target).toString().replace('\\', '/')
                    // Span(0, 0) puts the hit at the start of the target file.
                    return StructureAnswer(
                        listOf(locator.toHit(target, Span(0, 0), file.kind, relative)),
                    )
                }
                return StructureAnswer.withMessage("Could not read \"${file.relativePath}\".")
            }
            // Reached both for paths outside the opened folder and for paths that are not regular
            // files.
            return StructureAnswer.withMessage(
                "File \"${file.relativePath}\" was not found inside the opened folder.",
            )
        }

        index.references.firstOrNull { it.span.contains(offset) }?.let { reference ->
            val externalFile = reference.externalFile
            if (externalFile != null) {
                // An external service is resolved against the Compose file's own directory, never
                // against a build context.
                val target = input.targetPath.parent.resolve(externalFile).normalize()
                if (target.startsWith(input.sourcePath) && Files.isRegularFile(target)) {
                    val text = input.pathIndex.readText(target)
                    // Only the first YAML document of the other file is indexed, the same way as
                    // the primary file.
                    val targetDoc = text?.let { YamlDoc.parse(target, it).firstOrNull() }
                    val targetEntry = targetDoc
                        ?.let { buildIndex(it).entriesBySection[reference.section]?.get(reference.name) }
                    if (targetDoc != null && targetEntry != null) {
                        return StructureAnswer(
                            listOf(
                                targetDoc.locator.toHit(
                                    target,
                                    targetEntry.keySpan,
                                    reference.section,
                                    "${reference.section}.${reference.name}",
                                ),
                            ),
                        )
                    }
                }
                // One message covers every failure: the file is outside the folder, missing,
                // unreadable, has no parsable document, or lacks the service.
                return StructureAnswer.withMessage(
                    "Service \"${reference.name}\" was not found in \"${reference.externalFile}\".",
                )
            }
            // A local reference resolves only within the same section, so a network name never
            // jumps to a volume of the same name.
            val entry = index.entriesBySection[reference.section]?.get(reference.name)
            return if (entry != null) {
                StructureAnswer(
                    listOf(
                        primary.locator.toHit(
                            primary.path,
                            entry.keySpan,
                            reference.section,
                            "${reference.section}.${reference.name}",
                        ),
                    ),
                )
            } else {
                StructureAnswer.withMessage(
                    "No ${reference.section} entry named \"${reference.name}\" is declared in this Compose file.",
                )
            }
        }

        // associateWith keeps sectionNames order, so sections are searched services, volumes,
        // networks, secrets, configs. The return inside the inline lambda exits analyze itself.
        index.entriesBySection.forEach { (section, entries) ->
            entries.values.firstOrNull { it.keySpan.contains(offset) }?.let {
                return referencesTo(primary, index, section, it.key)
            }
        }

        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on depends_on, extends, volumes, networks, secrets, configs, env_file, or build.dockerfile.",
        )
    }

    /**
     * Works in the reverse direction from analyze: from a name to the places that use it.
     */
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val docs = YamlDoc.parse(input.targetPath, input.locator.source)
        val primary = docs.firstOrNull()
            ?: return StructureAnswer.withMessage(
                "Nothing to follow here. Put the caret on depends_on, extends, volumes, networks, secrets, configs, env_file, or build.dockerfile.",
            )
        val offset = input.offset

        YamlDoc.sameNameHits(docs, offset)?.let { hits ->
            return if (hits.isEmpty()) {
                StructureAnswer.withMessage("Nothing references this YAML anchor.")
            } else {
                StructureAnswer(hits)
            }
        }

        val index = buildIndex(primary)
        // References with an externalFile are skipped because referencesTo only searches this
        // file. A caret on such an extends.service falls through to the entry-key check.
        index.references.firstOrNull { it.span.contains(offset) && it.externalFile == null }
            ?.let { return referencesTo(primary, index, it.section, it.name) }
        index.entriesBySection.forEach { (section, entries) ->
            entries.values.firstOrNull { it.keySpan.contains(offset) }
                ?.let { return referencesTo(primary, index, section, it.key) }
        }
        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on depends_on, extends, volumes, networks, secrets, configs, env_file, or build.dockerfile.",
        )
    }

    /**
     * Collects every local reference whose section and name match. For example, section networks
     * and name backend yields each service's networks item naming backend, labelled with that
     * service as container.
     */
    private fun referencesTo(primary: YamlDoc, index: ComposeIndex, section: String, name: String): StructureAnswer {
        val hits = index.references
            .filter { it.externalFile == null && it.section == section && it.name == name }
            .map { primary.locator.toHit(primary.path, it.span, "reference", container = "services.${it.fromService}") }
        return if (hits.isEmpty()) {
            StructureAnswer.withMessage("No service references $section.$name.")
        } else {
            StructureAnswer(hits)
        }
    }

    private fun buildIndex(doc: YamlDoc): ComposeIndex {
        // A document whose root is not a mapping gives an empty index, so every lookup falls
        // through to the final message.
        val root = doc.mappingRoot ?: return ComposeIndex(emptyMap(), emptyList(), emptyList())
        val baseDir = doc.path.parent
        // Each of the five sections always gets a map, even when it is absent from the file. A
        // repeated key keeps its first position in the linked map but takes the later entry.
        val entriesBySection = sectionNames.associateWith { section ->
            val entries = linkedMapOf<String, YamlDoc.Entry>()
            root.mappingAt(section)?.entries?.forEach { entry -> entries[entry.key] = entry }
            entries
        }
        val references = mutableListOf<ComposeRef>()
        val fileRefs = mutableListOf<FileRef>()

        root.mappingAt("services")?.entries?.forEach { serviceEntry ->
            val serviceName = serviceEntry.key
            // Services whose resolved value is not a mapping contribute no references.
            val service = doc.resolve(serviceEntry.value) as? YamlMapping ?: return@forEach

            // The list form points at the item itself; the mapping form (long syntax with
            // conditions) points at the key.
            when (val dependsOn = doc.resolve(service.valueOf("depends_on"))) {
                is YamlSequence -> dependsOn.items.filterIsInstance<YamlScalar>().forEach {
                    references += ComposeRef("services", it.value, it.span, serviceName, null)
                }
                is YamlMapping -> dependsOn.entries.forEach {
                    references += ComposeRef("services", it.key, it.keySpan, serviceName, null)
                }
                else -> Unit
            }

            // The string form is a local reference. The mapping form adds a file reference for
            // `file` and a service reference that carries the file value, which stays null when
            // `file` is absent.
            when (val extends = doc.resolve(service.valueOf("extends"))) {
                is YamlScalar -> references +=
                    ComposeRef("services", extends.value, extends.span, serviceName, null)
                is YamlMapping -> {
                    val file = extends.valueOf("file") as? YamlScalar
                    if (file != null) fileRefs += FileRef("extends", baseDir, file.value, file.span)
                    val serviceValue = extends.valueOf("service") as? YamlScalar
                    if (serviceValue != null) {
                        references += ComposeRef(
                            "services",
                            serviceValue.value,
                            serviceValue.span,
                            serviceName,
                            file?.value,
                        )
                    }
                }
                else -> Unit
            }

            when (val networks = doc.resolve(service.valueOf("networks"))) {
                is YamlSequence -> networks.items.filterIsInstance<YamlScalar>().forEach {
                    references += ComposeRef("networks", it.value, it.span, serviceName, null)
                }
                is YamlMapping -> networks.entries.forEach {
                    references += ComposeRef("networks", it.key, it.keySpan, serviceName, null)
                }
                else -> Unit
            }

            (doc.resolve(service.valueOf("volumes")) as? YamlSequence)?.items?.forEach { item ->
                when (val volume = doc.resolve(item)) {
                    is YamlScalar -> {
                        // Only a declared top-level volume is a reference: short syntax also
                        // covers host paths and bind mounts.
                        val name = namedVolumeOf(volume.value)
                        // The name must already be a declared top-level volume, so a short entry
                        // such as `logs:/var/log` with no `volumes.logs` is ignored.
                        if (name != null && entriesBySection["volumes"]?.containsKey(name) == true) {
                            // The span covers just the source name: for `data:/srv` starting at
                            // offset 40 it is Span(40, 44), the end being the start plus the
                            // name's UTF-8 byte length.
                            val span = Span(volume.span.start, volume.span.start + name.toByteArray(Charsets.UTF_8).size)
                            references += ComposeRef("volumes", name, span, serviceName, null)
                        }
                    }
                    is YamlMapping -> {
                        // In long syntax the source counts only when type is missing or "volume",
                        // which excludes bind and tmpfs entries, and only when the source is
                        // declared.
                        val source = volume.valueOf("source") as? YamlScalar
                        val type = volume.scalarText("type")
                        if (source != null &&
                            (type == null || type == "volume") &&
                            entriesBySection["volumes"]?.containsKey(source.value) == true
                        ) {
                            references += ComposeRef("volumes", source.value, source.span, serviceName, null)
                        }
                    }
                    else -> Unit
                }
            }

            // Secrets and configs share one shape: a plain name or a mapping with `source`. Unlike
            // volumes, they are recorded even when undeclared, so following them can yield the
            // not-declared message.
            listOf("secrets", "configs").forEach { section ->
                (doc.resolve(service.valueOf(section)) as? YamlSequence)?.items?.forEach { item ->
                    when (val resolved = doc.resolve(item)) {
                        is YamlScalar ->
                            references += ComposeRef(section, resolved.value, resolved.span, serviceName, null)
                        is YamlMapping -> (resolved.valueOf("source") as? YamlScalar)?.let {
                            references += ComposeRef(section, it.value, it.span, serviceName, null)
                        }
                        else -> Unit
                    }
                }
            }

            // env_file may be a string, a list of strings, or a list of mappings whose `path` is
            // the file.
            when (val envFile = doc.resolve(service.valueOf("env_file"))) {
                is YamlScalar -> fileRefs += FileRef("env_file", baseDir, envFile.value, envFile.span)
                is YamlSequence -> envFile.items.forEach { item ->
                    when (val resolved = doc.resolve(item)) {
                        is YamlScalar -> fileRefs += FileRef("env_file", baseDir, resolved.value, resolved.span)
                        is YamlMapping -> (resolved.valueOf("path") as? YamlScalar)?.let {
                            fileRefs += FileRef("env_file", baseDir, it.value, it.span)
                        }
                        else -> Unit
                    }
                }
                else -> Unit
            }

            (doc.resolve(service.valueOf("build")) as? YamlMapping)?.let { build ->
                val context = build.scalarText("context")?.let { baseDir.resolve(it).normalize() } ?: baseDir
                (build.valueOf("dockerfile") as? YamlScalar)?.let {
                    // The dockerfile is resolved against the context, which is itself relative to
                    // the Compose directory. context ./api with dockerfile Dockerfile.dev gives
                    // <dir>/api/Dockerfile.dev, and with no context the Compose directory is used.
                    fileRefs += FileRef("dockerfile", context, it.value, it.span)
                }
            }
        }

        return ComposeIndex(entriesBySection, references, fileRefs)
    }

    // A short-syntax named volume is `volume_name:/container/path`; a host path on the source
    // side contains `/` or starts with `.` or `~`.
    private fun namedVolumeOf(value: String): String? {
        val colon = value.indexOf(':')
        // A missing colon (`data`) or a leading one (`:/data`) yields no name.
        if (colon <= 0) return null
        // The split is at the first colon, so `cache:/data:ro` gives `cache`, while `./data:/x`
        // and `~/x:/y` give null.
        val source = value.substring(0, colon)
        return source.takeIf { !it.contains('/') && !it.startsWith(".") && !it.startsWith("~") }
    }

    /**
     * span is the text the caret must fall in; fromService labels the hit; externalFile is
     * non-null only for an extends mapping that names a file.
     */
    private data class ComposeRef(
        val section: String,
        val name: String,
        val span: Span,
        val fromService: String,
        val externalFile: String?,
    )

    /**
     * kind becomes the hit's kind; relativePath is resolved against baseDir only when the
     * reference is followed.
     */
    private data class FileRef(val kind: String, val baseDir: Path, val relativePath: String, val span: Span)

    private class ComposeIndex(
        val entriesBySection: Map<String, Map<String, YamlDoc.Entry>>,
        val references: List<ComposeRef>,
        val fileRefs: List<FileRef>,
    )

    // A Compose file is a YAML file named `compose.yaml` / `compose.yml` or with a
    // `docker-compose` or `compose.` prefix.
    companion object FileMatcher {
        /**
         * Both the indexed sections and the order of the entry-key search come from this list.
         */
        private val sectionNames = listOf("services", "volumes", "networks", "secrets", "configs")

        /**
         * The YAML extension check comes first; the prefix test ignores case, so
         * `Docker-Compose.prod.yml` matches while `my-compose.yml` does not.
         */
        fun isComposeFileName(name: String): Boolean {
            if (!YamlDoc.isYamlFile(name)) return false
            val lower = name.lowercase()
            return lower.startsWith("docker-compose") || lower.startsWith("compose.") ||
                lower == "compose.yml" || lower == "compose.yaml"
        }
    }
}
