/*
 * Checks that definition and usages follow Kubernetes object references between files of one
 * folder. Names in configMapRef, secretKeyRef, serviceAccountName and Ingress backends go to the
 * object with that metadata.name, and a keyRef key goes to the data key. Service selectors link to
 * the workloads whose pod-template labels match them, and back. Each test writes its manifests
 * into the workspace, finds the caret by a needle in a file's text, runs the command through the
 * program's entry point, and compares the hits as file:line:column strings, or the message when
 * nothing matches.
 */
package yaml

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test starts from an empty temporary workspace, so a test must call manifests() or write
 * before run.
 */
class KubernetesTest : YamlWorkspace() {
    /**
     * Every file holds several documents split by ---, so a hit must give both the file and the
     * position.
     */
    private fun manifests() {
        // The Deployment's pod labels are a YAML alias of its matchLabels anchor, so selector
        // matching has to see through aliases. nightly-svc selects app: nightly, which only the
        // CronJob in jobs.yaml carries.
        write(
            "k8s/app.yaml",
            """
            apiVersion: apps/v1
            kind: Deployment
            metadata:
              name: web
            spec:
              selector:
                matchLabels: &labels
                  app: web
              template:
                metadata:
                  labels: *labels
                spec:
                  serviceAccountName: web-sa
                  containers:
                    - name: web
                      envFrom:
                        - configMapRef:
                            name: web-config
                      env:
                        - name: PASSWORD
                          valueFrom:
                            secretKeyRef:
                              name: db-secret
                              key: password
            ---
            apiVersion: v1
            kind: Service
            metadata:
              name: web-svc
            spec:
              selector:
                app: web
            ---
            apiVersion: v1
            kind: Service
            metadata:
              name: nightly-svc
            spec:
              selector:
                app: nightly
            """.trimIndent() + "\n",
        )
        // These are the targets of the references in app.yaml and jobs.yaml: the ConfigMap, the
        // Secret whose stringData key the secretKeyRef names, and the ServiceAccount.
        write(
            "k8s/config.yaml",
            """
            apiVersion: v1
            kind: ConfigMap
            metadata:
              name: web-config
            data:
              LOG_LEVEL: debug
            ---
            apiVersion: v1
            kind: Secret
            metadata:
              name: db-secret
            stringData:
              password: hunter2
            ---
            apiVersion: v1
            kind: ServiceAccount
            metadata:
              name: web-sa
            """.trimIndent() + "\n",
        )
        // The CronJob nests its pod template one level deeper than a Deployment does, and the
        // Ingress names a Service under rules, http, paths, backend, service.
        write(
            "k8s/jobs.yaml",
            """
            apiVersion: batch/v1
            kind: CronJob
            metadata:
              name: nightly
            spec:
              jobTemplate:
                spec:
                  template:
                    metadata:
                      labels:
                        app: nightly
                    spec:
                      containers:
                        - envFrom:
                            - secretRef:
                                name: db-secret
            ---
            apiVersion: networking.k8s.io/v1
            kind: Ingress
            metadata:
              name: web-ingress
            spec:
              rules:
                - http:
                    paths:
                      - backend:
                          service:
                            name: web-svc
            """.trimIndent() + "\n",
        )
    }

    @Test
    fun referencesGoToTheNamedObjectInAnotherFile() {
        manifests()
        // Shift 7 puts the caret on the e of web-config, past "name: ", and the hit is the
        // ConfigMap's metadata.name.
        assertEquals(listOf(place("k8s/config.yaml", "web-config")), places(run("definition", "k8s/app.yaml", "name: web-config", 7)))
        // The first web-sa in app.yaml is the serviceAccountName value, and it resolves to the
        // ServiceAccount in config.yaml.
        assertEquals(listOf(place("k8s/config.yaml", "web-sa")), places(run("definition", "k8s/app.yaml", "web-sa")))
        assertEquals(listOf(place("k8s/app.yaml", "web-svc")), places(run("definition", "k8s/jobs.yaml", "web-svc")))
        // A keyRef's key goes to the data key.
        assertEquals(listOf(place("k8s/config.yaml", "password")), places(run("definition", "k8s/app.yaml", "key: password", 6)))
    }

    @Test
    fun selectorGoesToWorkloadsAndLabelsToTheirServices() {
        manifests()
        // Shift 2 with nth = 2 puts the caret in web-svc's selector, because the first selector:
        // is the Deployment's own. The hit is the labels key whose value is the *labels alias.
        assertEquals(listOf(place("k8s/app.yaml", "labels: *labels")), places(run("definition", "k8s/app.yaml", "selector:", 2, nth = 2)))
        // Only web-svc comes back from the pod labels, because nightly-svc selects app: nightly.
        assertEquals(listOf(place("k8s/app.yaml", "web-svc")), places(run("definition", "k8s/app.yaml", "labels: *labels", 2)))
        // A CronJob's pod labels sit under spec.jobTemplate.spec.template.
        assertEquals(listOf(place("k8s/jobs.yaml", "labels:")), places(run("definition", "k8s/app.yaml", "selector:", 2, nth = 3)))
        assertEquals(listOf(place("k8s/app.yaml", "nightly-svc")), places(run("definition", "k8s/jobs.yaml", "labels:", 2)))
    }

    @Test
    fun dataKeyListsTheKeyRefsUsingIt() {
        manifests()
        // The expected hit is the first lowercase password in app.yaml, the secretKeyRef key.
        // indexOf is case-sensitive, so it skips the env name PASSWORD.
        val answer = run("usages", "k8s/config.yaml", "password")
        assertEquals(listOf(place("k8s/app.yaml", "password", nth = 1)), places(answer))
    }

    @Test
    fun metadataNameListsItsReferences() {
        manifests()
        val answer = run("usages", "k8s/config.yaml", "db-secret")
        // A secretKeyRef in app.yaml and a secretRef in jobs.yaml both name db-secret. The hits
        // are sorted first, so the test does not depend on the order the files are searched.
        assertEquals(listOf(place("k8s/app.yaml", "db-secret"), place("k8s/jobs.yaml", "db-secret")), places(answer).sorted())
        // A workload's name also lists the Services selecting it.
        assertEquals(listOf(place("k8s/app.yaml", "selector:", nth = 2)), places(run("usages", "k8s/app.yaml", "name: web\n", 7)))
    }

    /**
     * One file in flow style holds a Deployment in namespace shop labelled app=api, tier=back, and
     * four Services that each test one matching rule.
     */
    @Test
    fun selectorMatchingRules() {
        write(
            "m.yaml",
            """
            apiVersion: apps/v1
            kind: Deployment
            metadata: {name: api, namespace: shop}
            spec:
              template:
                metadata:
                  labels: {app: api, tier: back}
            ---
            apiVersion: v1
            kind: Service
            metadata: {name: subset, namespace: shop}
            spec:
              selector: {app: api}
            ---
            apiVersion: v1
            kind: Service
            metadata: {name: other-ns}
            spec:
              selector: {app: api}
            ---
            apiVersion: v1
            kind: Service
            metadata: {name: wrong-value, namespace: shop}
            spec:
              selector: {app: api, tier: front}
            ---
            apiVersion: v1
            kind: Service
            metadata: {name: empty, namespace: shop}
            spec:
              selector: {}
            """.trimIndent() + "\n",
        )
        // Extra workload labels don't stop a match; another namespace, another value or an empty selector do.
        assertEquals(listOf(place("m.yaml", "subset")), places(run("definition", "m.yaml", "labels:")))
        // The messages below quote the selector's pairs as key=value, joined by a comma and a
        // space in the order written.
        assertEquals(listOf(place("m.yaml", "labels:")), places(run("definition", "m.yaml", "selector:", nth = 1)))
        assertEquals("No workload matches selector app=api.", run("definition", "m.yaml", "selector:", nth = 2).message)
        assertEquals("No workload matches selector app=api, tier=front.", run("definition", "m.yaml", "selector:", nth = 3).message)
        // An empty selector {} matches nothing, and the test checks only the start of its message.
        assertTrue(run("definition", "m.yaml", "selector:", nth = 4).message!!.startsWith("Nothing to follow"))
    }

    @Test
    fun missingTargetsAnswerWithAMessage() {
        // The two keyRefs fail in different ways: cfg exists but has no key absent, and no Secret
        // named nope exists at all.
        write(
            "p.yaml",
            """
            apiVersion: v1
            kind: Pod
            metadata: {name: p}
            spec:
              containers:
                - env:
                    - valueFrom:
                        configMapKeyRef: {name: cfg, key: absent}
                    - valueFrom:
                        secretKeyRef: {name: nope, key: x}
            ---
            apiVersion: v1
            kind: ConfigMap
            metadata: {name: cfg}
            data: {present: "1"}
            """.trimIndent() + "\n",
        )
        assertEquals("ConfigMap \"cfg\" declares no key \"absent\".", run("definition", "p.yaml", "absent").message)
        assertEquals("No Secret named \"nope\" was found in this folder.", run("definition", "p.yaml", "nope").message)
        // The first cfg is the configMapKeyRef name, where the caret sits. nth = 2 is the
        // ConfigMap's metadata.name, so the name resolves even though its key does not.
        assertEquals(listOf(place("p.yaml", "cfg", nth = 2)), places(run("definition", "p.yaml", "cfg")))
    }
}
