/*
 * Resolves a caret position in a Kubernetes YAML manifest to the objects it points at or that
 * point at it. Both entry points parse the target file and check YAML anchors and aliases first.
 * They then build a ManifestIndex from the target file plus every YAML file in the path index.
 * Each qualifying document becomes a ManifestResource holding its kind, name, namespace, selector,
 * labels, data keys and outgoing refs. Only resources in the target file are tested against the
 * caret, in a fixed order, and the first matching span decides the answer. Namespaces compare with
 * a missing value read as "default".
 */
package com.altatix.navigation.structure.yaml

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.yaml.YamlDoc.Node as YamlNode
import com.altatix.navigation.structure.yaml.YamlDoc.AliasNode as YamlAlias
import com.altatix.navigation.structure.yaml.YamlDoc.MappingNode as YamlMapping
import com.altatix.navigation.structure.yaml.YamlDoc.ScalarNode as YamlScalar
import com.altatix.navigation.structure.yaml.YamlDoc.SequenceNode as YamlSequence
import app.navigation.StructureInput
import app.navigation.StructureProvider
import java.nio.file.Path

/** Handles Kubernetes object references: Services, workloads, ConfigMaps, and Secrets. */
class KubernetesNavigator : StructureProvider {
    override val title: String = "Kubernetes"

    /**
     * Decides by file name alone through YamlDoc.isYamlFile. The content is checked later, in
     * accepts.
     */
    override fun handlesFile(root: Path, file: Path): Boolean = YamlDoc.isYamlFile(file.fileName.toString())

    /**
     * Accepts the input when at least one parsed document has a mapping root with non-empty
     * apiVersion and kind scalars, so YAML lacking either field is rejected.
     */
    override fun accepts(input: StructureInput): Boolean =
        YamlDoc.parse(input.targetPath, input.locator.source).any(Companion::hasApiVersionAndKind)

    override fun analyze(input: StructureInput): StructureAnswer {
        val documents = YamlDoc.parse(input.targetPath, input.locator.source)
        val offset = input.offset
        // A null result means the caret is not on an anchor or alias. An empty list means it is on
        // one whose declaration was not found; that case ends the search with a message instead of
        // falling through to the Kubernetes checks.
        YamlDoc.anchorOrAliasHits(documents, offset)?.let { hits ->
            return if (hits.isEmpty()) StructureAnswer.withMessage("YAML anchor not declared in this manifest.")
            else StructureAnswer(hits)
        }
        // The index is rebuilt on every call by reading every YAML file in the path index. Targets
        // are looked up across all of them.
        val index = collectResources(input, documents)
        // Per resource the checks run in priority order: outgoing ref, Service selector, workload
        // labels, data key, metadata.name. When spans nest, the first check whose span contains
        // the offset wins.
        index.resources.filter { it.document.path == input.targetPath }.forEach { resource ->
            resource.refs.firstOrNull { it.span.contains(offset) }?.let { return answerForRef(index, resource.namespace, it) }
            // A selector such as {app: web} matches a Deployment labelled {app: web, tier: fe} but
            // not one labelled {app: api}, because every selector pair must appear in the labels.
            if (resource.kind == "Service" && resource.selectorSpan?.contains(offset) == true && resource.selector.isNotEmpty()) {
                val workloads = findBySelector(index, resource.namespace, resource.selector)
                return if (workloads.isEmpty()) StructureAnswer.withMessage(
                    "No workload matches selector ${resource.selector.describeSelector()}."
                )
                else StructureAnswer(workloads.map { it.labelsHit() })
            }
            // This is the reverse of the selector case: the caret on a workload's labels finds
            // Services whose whole selector is contained in those labels.
            if (resource.kind in workloadKinds && resource.labelsSpan?.contains(offset) == true && resource.labels.isNotEmpty()) {
                val services = findServicesFor(index, resource.namespace, resource.labels)
                return if (services.isEmpty()) StructureAnswer.withMessage(
                    "No Service selector matches ${resource.kind}/${resource.name}."
                )
                else StructureAnswer(services.map { it.nameHit() })
            }
            // A caret on a ConfigMap or Secret data or stringData key lists configMapKeyRef or
            // secretKeyRef entries that name this object and this exact key.
            resource.entries.firstOrNull { it.keySpan.contains(offset) }?.let { entry ->
                val hits = findKeyRefHits(index, resource.kind, resource.name, resource.namespace, entry.key)
                return if (hits.isEmpty()) StructureAnswer.withMessage(
                    "No manifest references ${resource.kind}/${resource.name} key \"${entry.key}\"."
                )
                else StructureAnswer(hits)
            }
            if (resource.nameSpan?.contains(offset) == true) {
                val hits = resource.hitsFor(index)
                return if (hits.isEmpty()) StructureAnswer.withMessage("No manifest references ${resource.kind}/${resource.name}.")
                else StructureAnswer(hits)
            }
        }
        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on a Service selector, " +
                "ConfigMap/Secret/ServiceAccount/PVC reference, Ingress backend service, or metadata.name."
        )
    }

    /**
     * Looks for usages rather than definitions. It has no Service selector branch, and it tests
     * labels last, after data keys and names.
     */
    override fun analyzeFallback(input: StructureInput): StructureAnswer {
        val documents = YamlDoc.parse(input.targetPath, input.locator.source)
        val offset = input.offset
        // As in analyze, null means the caret is not on an anchor or alias, and an empty list
        // stops the search with a message.
        YamlDoc.sameNameHits(documents, offset)?.let { hits ->
            return if (hits.isEmpty()) StructureAnswer.withMessage("Nothing references this YAML anchor.")
            else StructureAnswer(hits)
        }
        val index = collectResources(input, documents)
        // For a ref under the caret, a keyed ref lists every ref to the same key and a plain ref
        // lists every plain ref to the same object. The ref under the caret is among the results
        // because the target file is part of the index.
        index.resources.filter { it.document.path == input.targetPath }.forEach { resource ->
            resource.refs.firstOrNull { it.span.contains(offset) }?.let { ref ->
                val hits = ref.key?.let { findKeyRefHits(index, ref.targetKind, ref.targetName, resource.namespace, it) }
                    ?: findRefHits(index, ref.targetKind, ref.targetName, resource.namespace)
                return if (hits.isEmpty()) StructureAnswer.withMessage("No references found.")
                else StructureAnswer(hits)
            }
            resource.entries.firstOrNull { it.keySpan.contains(offset) }?.let { entry ->
                val hits = findKeyRefHits(index, resource.kind, resource.name, resource.namespace, entry.key)
                return if (hits.isEmpty()) StructureAnswer.withMessage(
                    "No manifest references ${resource.kind}/${resource.name} key \"${entry.key}\"."
                )
                else StructureAnswer(hits)
            }
            if (resource.nameSpan?.contains(offset) == true) {
                val hits = resource.hitsFor(index)
                return if (hits.isEmpty()) StructureAnswer.withMessage("No manifest references ${resource.kind}/${resource.name}.")
                else StructureAnswer(hits)
            }
            if (resource.kind in workloadKinds && resource.labelsSpan?.contains(offset) == true && resource.labels.isNotEmpty()) {
                val services = findServicesFor(index, resource.namespace, resource.labels)
                return if (services.isEmpty()) StructureAnswer.withMessage(
                    "No Service selects ${resource.kind}/${resource.name}."
                )
                else StructureAnswer(services.map { it.nameHit() })
            }
        }
        return StructureAnswer.withMessage(
            "Nothing to follow here. Put the caret on a Service selector, " +
                "ConfigMap/Secret/ServiceAccount/PVC reference, Ingress backend service, or metadata.name."
        )
    }

    /**
     * Looks up the referenced object, preferring the caller's namespace. For a keyed ref it
     * reports the matching data entry in each found object; otherwise it reports the objects'
     * names.
     */
    private fun answerForRef(index: ManifestIndex, namespace: String?, ref: K8sRef): StructureAnswer {
        val resources = findResources(index, ref.targetKind, ref.targetName, namespace)
        if (resources.isEmpty()) return StructureAnswer.withMessage(
            "No ${ref.targetKind} named \"${ref.targetName}\" was found in this folder."
        )
        // If some targets exist but none declares the key, the answer is a message rather than the
        // name hits.
        ref.key?.let { key ->
            val hits = resources.mapNotNull { resource ->
                resource.entries.firstOrNull { it.key == key }?.let { entry ->
                    resource.document.locator.toHit(resource.document.path, entry.keySpan, "key", "${resource.kind}/${resource.name} data.$key", resource.kind + "/" + resource.name)
                }
            }
            return if (hits.isNotEmpty()) StructureAnswer(hits)
            else StructureAnswer.withMessage("${ref.targetKind} \"${ref.targetName}\" declares no key \"$key\".")
        }
        return StructureAnswer(resources.map { it.nameHit() })
    }

    /**
     * Combines plain refs to this object with, for a workload with labels, every Service whose
     * selector it satisfies. The hit points at the Service's selector, else its name, else Span(0,
     * 0).
     */
    private fun ManifestResource.hitsFor(index: ManifestIndex): List<StructureHit> {
        val refs = findRefHits(index, kind, name, namespace)
        val selected = if (kind in workloadKinds && labels.isNotEmpty()) {
            findServicesFor(index, namespace, labels).map {
                it.document.locator.toHit(it.document.path, it.selectorSpan ?: it.nameSpan ?: Span(0, 0), "selector", "Service/${it.name}", "Service/${it.name}")
            }
        } else {
            emptyList()
        }
        return refs + selected
    }

    /**
     * Skips keyed refs. A configMapKeyRef or secretKeyRef still counts here through the plain name
     * ref that collectRefs adds beside each keyed one.
     */
    private fun findRefHits(index: ManifestIndex, kind: String, name: String, namespace: String?): List<StructureHit> =
        index.resources.filter { sameNamespace(it.namespace, namespace) }.flatMap { resource ->
            resource.refs.filter { it.targetKind == kind && it.targetName == name && it.key == null }.map {
                resource.document.locator.toHit(resource.document.path, it.span, "reference", "${resource.kind}/${resource.name}", "${resource.kind}/${resource.name}")
            }
        }

    /**
     * Matches only refs that carry exactly this key, so plain name refs to the same object are
     * excluded.
     */
    private fun findKeyRefHits(
        index: ManifestIndex,
        kind: String,
        name: String,
        namespace: String?,
        key: String
    ): List<StructureHit> =
        index.resources.filter { sameNamespace(it.namespace, namespace) }.flatMap { resource ->
            resource.refs.filter { it.targetKind == kind && it.targetName == name && it.key == key }.map {
                resource.document.locator.toHit(resource.document.path, it.span, "reference", "${resource.kind}/${resource.name}", "${resource.kind}/${resource.name}")
            }
        }

    /**
     * If nothing of this kind and name exists in the same namespace, it falls back to any
     * namespace. A ref without a namespace can then resolve to an object in another namespace.
     */
    private fun findResources(index: ManifestIndex, kind: String, name: String, namespace: String?) =
        index.resources.filter {
            it.kind == kind && it.name == name && sameNamespace(it.namespace, namespace)
        }.ifEmpty { index.resources.filter { it.kind == kind && it.name == name } }

    /**
     * Every selector pair must equal the workload's label value. An empty selector would match
     * every workload, but callers only pass non-empty selectors.
     */
    private fun findBySelector(
        index: ManifestIndex,
        namespace: String?,
        selector: Map<String, String>
    ): List<ManifestResource> =
        index.resources.filter {
            it.kind in workloadKinds && sameNamespace(it.namespace, namespace) &&
                selector.all { (key, value) -> it.labels[key] == value }
        }

    /**
     * Services with an empty selector are skipped. Otherwise a Service with selector {app: web}
     * matches labels {app: web, tier: fe}.
     */
    private fun findServicesFor(
        index: ManifestIndex,
        namespace: String?,
        labels: Map<String, String>
    ): List<ManifestResource> =
        index.resources.filter {
            it.kind == "Service" && it.selector.isNotEmpty() && sameNamespace(it.namespace, namespace) &&
                it.selector.all { (key, value) -> labels[key] == value }
        }

    /** A missing namespace counts as "default". */
    private fun sameNamespace(first: String?, second: String?): Boolean =
        (first ?: "default") == (second ?: "default")

    /**
     * The target path comes first, and distinct drops it if the path index lists it again. The
     * target reuses the documents already parsed.
     */
    private fun collectResources(input: StructureInput, currentDocuments: List<YamlDoc>): ManifestIndex {
        val candidatePaths = listOf(input.targetPath) + input.pathIndex.filterFiles(YamlDoc.Parser::isYamlFile)
        val resources = candidatePaths.distinct().flatMap { path ->
            val docs = if (path == input.targetPath) {
                currentDocuments
            } else {
                // Files whose text cannot be read, or that lack both substrings "apiVersion" and
                // "kind", add nothing and are never parsed.
                input.pathIndex.readText(path)
                    ?.takeIf {
                        it.contains("apiVersion") &&
                            it.contains("kind")
                    }
                    ?.let { YamlDoc.parse(path, it) } ?: return@flatMap emptyList()
            }
            // Only documents passing hasApiVersionAndKind become resources, which guarantees the
            // non-null mappingRoot that parseResource asserts.
            docs.filter(Companion::hasApiVersionAndKind).map(::parseResource)
        }
        return ManifestIndex(resources)
    }

    /** Parses one manifest for metadata, selectors, labels, data keys, and object refs. */
    private fun parseResource(doc: YamlDoc): ManifestResource {
        val root = doc.mappingRoot!!
        val kind = root.scalarText("kind").orEmpty()
        // Each value goes through doc.resolve and a safe cast, so a missing or wrongly typed value
        // becomes null instead of throwing.
        val metadata = doc.resolve(root.valueOf("metadata")) as? YamlMapping
        val nameNode = metadata?.valueOf("name") as? YamlScalar
        val namespace = metadata?.scalarText("namespace")
        val spec = doc.resolve(root.valueOf("spec")) as? YamlMapping
        // Only a Service records a selector. The stored span covers the whole selector entry,
        // which is what the caret test in analyze uses.
        val selectorResult = if (kind == "Service" && spec != null) {
            val selectorEntry = spec.entry("selector")
            val selectorMapping = doc.resolve(selectorEntry?.value) as? YamlMapping
            if (selectorMapping != null) selectorMapping.stringPairs() to selectorEntry?.span else null to null
        } else {
            null to null
        }
        val labelsResult = if (kind in workloadKinds) {
            // A Pod carries its labels in metadata. Other workloads are matched by their pod
            // template labels under spec.template.metadata, a CronJob's under
            // spec.jobTemplate.spec.template.metadata.
            val labelsEntry = if (kind == "Pod") {
                metadata?.entry("labels")
            } else {
                val jobTemplate = if (kind == "CronJob") doc.resolve(spec?.valueOf("jobTemplate")) as? YamlMapping else null
                val podSpec = if (kind == "CronJob") doc.resolve(jobTemplate?.valueOf("spec")) as? YamlMapping else spec
                val template = doc.resolve(podSpec?.valueOf("template")) as? YamlMapping
                val templateMetadata = doc.resolve(template?.valueOf("metadata")) as? YamlMapping
                templateMetadata?.entry("labels")
            }
            val labelsMapping = doc.resolve(labelsEntry?.value) as? YamlMapping
            if (labelsMapping != null) labelsMapping.stringPairs() to labelsEntry?.span else null to null
        } else {
            null to null
        }
        // data and stringData keys are concatenated. A key present in both appears twice, and
        // lookups take the first, which comes from data.
        val entries = buildList {
            if (kind == "ConfigMap" || kind == "Secret") {
                (doc.resolve(root.valueOf("data")) as? YamlMapping)?.entries?.let { addAll(it) }
                (doc.resolve(root.valueOf("stringData")) as? YamlMapping)?.entries?.let { addAll(it) }
            }
        }
        val refs = buildList {
            collectRefs(doc, root, this)
        }
        // A missing or non-scalar metadata.name gives an empty name and a null nameSpan, so the
        // name check never matches for that resource.
        return ManifestResource(
            document = doc,
            kind = kind,
            name = nameNode?.value.orEmpty(),
            nameSpan = nameNode?.span,
            namespace = namespace,
            selector = selectorResult.first.orEmpty(),
            selectorSpan = selectorResult.second,
            labels = labelsResult.first.orEmpty(),
            labelsSpan = labelsResult.second,
            entries = entries,
            refs = refs
        )
    }

    /** Recursively collects common references. */
    private fun collectRefs(doc: YamlDoc, node: YamlNode, refs: MutableList<K8sRef>) {
        // Walks the whole tree. At each mapping entry it compares the key with known reference
        // fields, then recurses into the entry's unresolved value. Alias nodes are not entered, so
        // content reached only through an alias yields no refs.
        when (node) {
            is YamlMapping -> node.entries.forEach { entry ->
                val value = doc.resolve(entry.value)
                // Keys match at any depth. For example, a "secret" key anywhere whose mapping has
                // a scalar secretName yields a Secret ref at that scalar's span.
                when (entry.key) {
                    "configMapRef", "configMap" ->
                        ((value as? YamlMapping)?.valueOf("name") as? YamlScalar)?.let { refs += K8sRef("ConfigMap", it.value, null, it.span) }
                    "secretRef" -> ((value as? YamlMapping)?.valueOf("name") as? YamlScalar)?.let {
                        refs += K8sRef("Secret", it.value, null, it.span)
                    }
                    "secret" -> ((value as? YamlMapping)?.valueOf("secretName") as? YamlScalar)?.let {
                        refs += K8sRef("Secret", it.value, null, it.span)
                    }
                    "configMapKeyRef" -> (value as? YamlMapping)?.let { mapping ->
                        (mapping.valueOf("name") as? YamlScalar)?.let { name ->
                            refs += K8sRef("ConfigMap", name.value, null, name.span)
                            (mapping.valueOf("key") as? YamlScalar)?.let {
                                // The keyed ref sits at the key scalar and its plain partner at
                                // the name scalar. The two caret positions therefore resolve to
                                // the data entry and to the object respectively.
                                refs += K8sRef("ConfigMap", name.value, it.value, it.span)
                            }
                        }
                    }
                    "secretKeyRef" -> (value as? YamlMapping)?.let { mapping ->
                        (mapping.valueOf("name") as? YamlScalar)?.let { name ->
                            refs += K8sRef("Secret", name.value, null, name.span)
                            (mapping.valueOf("key") as? YamlScalar)?.let { refs += K8sRef("Secret", name.value, it.value, it.span) }
                        }
                    }
                    "imagePullSecrets" -> (value as? YamlSequence)?.items?.forEach { item ->
                        val mapping = doc.resolve(item) as? YamlMapping
                        (mapping?.valueOf("name") as? YamlScalar)?.let { refs += K8sRef("Secret", it.value, null, it.span) }
                    }
                    "persistentVolumeClaim" ->
                        ((value as? YamlMapping)?.valueOf("claimName") as? YamlScalar)?.let { refs += K8sRef("PersistentVolumeClaim", it.value, null, it.span) }
                    "serviceAccount", "serviceAccountName" -> (value as? YamlScalar)?.let {
                        // These keys take a plain scalar value rather than a mapping with a name
                        // field.
                        refs += K8sRef("ServiceAccount", it.value, null, it.span)
                    }
                    "backend" -> (value as? YamlMapping)?.let { backend ->
                        val service = doc.resolve(backend.valueOf("service")) as? YamlMapping
                        val serviceName = service?.valueOf("name") as? YamlScalar
                        // The nested service.name form is tried first. The flat serviceName scalar
                        // is used only when that form is absent.
                        if (serviceName != null) {
                            refs += K8sRef("Service", serviceName.value, null, serviceName.span)
                        } else {
                            (backend.valueOf("serviceName") as? YamlScalar)?.let {
                                refs += K8sRef("Service", it.value, null, it.span)
                            }
                        }
                    }
                }
                entry.value?.let { if (it !is YamlAlias) collectRefs(doc, it, refs) }
            }
            is YamlSequence -> node.items.forEach { if (it !is YamlAlias) collectRefs(doc, it, refs) }
            is YamlScalar, is YamlAlias -> Unit
        }
    }

    /** Converts simple scalar mappings such as selectors into string pairs. */
    private fun YamlMapping.stringPairs(): Map<String, String> =
        entries.mapNotNull { entry ->
            (entry.value as? YamlScalar)?.let {
                // Entries whose values are not scalars are dropped. If a key repeats, toMap keeps
                // the last value.
                entry.key to it.value
            }
        }.toMap()

    /**
     * When the resource has no name span, the hit falls back to Span(0, 0) in its document.
     */
    private fun ManifestResource.nameHit(): StructureHit =
        document.locator.toHit(document.path, nameSpan ?: Span(0, 0), kind.lowercase(), "$kind/$name", "$kind/$name")

    /**
     * Prefers the labels span so the hit lands on what the selector matched, then the name, then
     * Span(0, 0).
     */
    private fun ManifestResource.labelsHit(): StructureHit {
        return document.locator.toHit(
            document.path,
            labelsSpan ?: nameSpan ?: Span(0, 0),
            kind.lowercase(),
            "$kind/$name",
            "$kind/$name"
        )
    }

    /**
     * A selector {app: web, tier: fe} is rendered as "app=web, tier=fe".
     */
    private fun Map<String, String>.describeSelector(): String = entries.joinToString(", ") { "${it.key}=${it.value}" }

    /** A parsed reference from one Kubernetes object to another or to a data key. */
    private data class K8sRef(val targetKind: String, val targetName: String, val key: String?, val span: Span)

    /**
     * One manifest document reduced to what navigation needs. The spans are null when the field is
     * absent, and the maps and lists are then empty, never null.
     */
    private class ManifestResource(
        val document: YamlDoc,
        val kind: String,
        val name: String,
        val nameSpan: Span?,
        val namespace: String?,
        val selector: Map<String, String>,
        val selectorSpan: Span?,
        val labels: Map<String, String>,
        val labelsSpan: Span?,
        val entries: List<YamlDoc.Entry>,
        val refs: List<K8sRef>
    )

    /**
     * Holds every resource from the target file and the other readable YAML files, in path order.
     */
    private class ManifestIndex(val resources: List<ManifestResource>)

    companion object {
        /**
         * Only these kinds take part in label matching, in both directions.
         */
        private val workloadKinds = setOf("Deployment", "StatefulSet", "DaemonSet", "ReplicaSet", "Job", "CronJob", "Pod")

        /**
         * Returns false for a document without a mapping root, so scalar or sequence documents
         * never reach parseResource.
         */
        fun hasApiVersionAndKind(doc: YamlDoc): Boolean {
            val root = doc.mappingRoot ?: return false
            return root.scalarText("apiVersion").isNullOrEmpty().not() &&
                root.scalarText("kind").isNullOrEmpty().not()
        }
    }
}
