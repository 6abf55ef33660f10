/*
 * Runs definition and usages commands on a Docker Compose file and on the files it names. It uses
 * YamlWorkspace's run, which places the caret by a needle with an optional shift and nth
 * occurrence, and place, which gives the expected `file:line:column` string for a needle. project
 * writes the compose file with a merge anchor, three services, top-level volumes, networks,
 * secrets and configs, plus the env file, Dockerfile and base file it refers to. The last test
 * repeats the anchor and alias checks in Kubernetes, OpenAPI and GitHub Actions files.
 */
package yaml

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DockerComposeTest : YamlWorkspace() {
    private val compose = "docker-compose.yml"

    /**
     * Service-level names (depends_on, networks, volumes, secrets, configs) each have a matching
     * top-level key, which is the expected definition.
     */
    private fun project() {
        write(
            compose,
            """
            x-common: &common
              restart: always
            services:
              db:
                <<: *common
                volumes:
                  - db-data:/var/lib/postgresql/data
                secrets:
                  - db-pass
              web:
                <<: *common
                build: {context: ./app, dockerfile: Dockerfile.dev}
                env_file: .env
                depends_on: [db]
                networks: [backend]
                configs:
                  - source: web-conf
              worker:
                extends: {file: base.yml, service: base-worker}
            volumes:
              db-data:
            networks:
              backend:
            secrets:
              db-pass: {file: ./pass.txt}
            configs:
              web-conf: {file: ./web.conf}
            """.trimIndent() + "\n",
        )
        write(".env", "A=1\n")
        write("app/Dockerfile.dev", "FROM alpine\n")
        // base.yml declares the service that worker extends.
        write("base.yml", "services:\n  base-worker:\n    image: busybox\n")
    }

    /**
     * nth = 2 is needed where the name first appears in a service's list, so its second occurrence
     * is the top-level key.
     */
    @Test
    fun namesGoToTheirTopLevelKeys() {
        project()
        assertEquals(listOf(place(compose, "db:")), places(run("definition", compose, "[db]")))
        assertEquals(listOf(place(compose, "db-data:", nth = 2)), places(run("definition", compose, "db-data:/var")))
        assertEquals(listOf(place(compose, "db-pass", nth = 2)), places(run("definition", compose, "db-pass")))
        assertEquals(listOf(place(compose, "backend:")), places(run("definition", compose, "[backend]")))
        assertEquals(listOf(place(compose, "web-conf", nth = 2)), places(run("definition", compose, "web-conf")))
        // extends with a file leads into the named service of that other file.
        assertEquals(listOf(place("base.yml", "base-worker")), places(run("definition", compose, "base-worker")))
    }

    @Test
    fun dependsOnGoesToTheServiceBesideAHelmChart() {
        project()
        // A Chart.yaml at the root does not change how the compose file's depends_on is read.
        write("Chart.yaml", "apiVersion: v2\nname: demo\nversion: 0.1.0\n")
        assertEquals(listOf(place(compose, "db:")), places(run("definition", compose, "[db]")))
    }

    @Test
    fun fileReferencesGoToTheFile() {
        project()
        assertEquals(listOf(".env:0:0"), places(run("definition", compose, ".env")))
        // The dockerfile name resolves against build.context ./app, giving app/Dockerfile.dev.
        assertEquals(listOf("app/Dockerfile.dev:0:0"), places(run("definition", compose, "Dockerfile.dev")))
        assertEquals(listOf("base.yml:0:0"), places(run("definition", compose, "base.yml")))
    }

    @Test
    fun declaredKeyListsItsUses() {
        project()
        // The db service key has one use: the depends_on entry.
        assertEquals(listOf(place(compose, "db]")), places(run("usages", compose, "db:", 0)))
        // The volume name only, not the container path.
        val answer = run("definition", compose, "db-data:", nth = 2)
        assertEquals(listOf(place(compose, "db-data:/var")), places(answer))
        // The hit is reported inside the db service.
        assertEquals("services.db", answer.hits.single().container)
    }

    @Test
    fun aliasAndAnchorInEveryProvider() {
        project()
        // Both sides are given with a shift: the alias with 2 and the anchor with 1.
        assertEquals(listOf(place(compose, "&common", 1)), places(run("definition", compose, "*common", 2)))
        assertEquals(listOf(place(compose, "*common", 1), place(compose, "*common", 1, nth = 2)), places(run("usages", compose, "&common", 2)))
        val k8s = "apiVersion: v1\nkind: ConfigMap\nmetadata: {name: &n cm}\ndata: {a: *n}\n"
        val api = "openapi: 3.0.0\nx-a: &n {}\nx-b: *n\n"
        val gha = "jobs:\n  a: &n {runs-on: x}\n  b: *n\n"
        // Each file is written fresh and checked with the file name as the assertion message.
        for ((file, text) in listOf("k.yaml" to k8s, "api.yaml" to api, ".github/workflows/w.yml" to gha)) {
            write(file, text)
            assertEquals(listOf(place(file, "&n", 1)), places(run("definition", file, "*n")), file)
            assertEquals(listOf(place(file, "*n", 1)), places(run("usages", file, "&n")), file)
        }
    }
}
