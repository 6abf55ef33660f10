/*
 * Checks Helm chart navigation. chart() writes a chart web with a subchart redis aliased cache,
 * templates, a helper and a values file outside the chart. run() turns a needle into a line and
 * column and passes them to Main. The tests follow values keys, include and define, Chart fields,
 * files and dependencies, then call ValuesPaths, ValuesIndex and TemplateIndex directly.
 */
package helm

import app.navigation.HelmStructure
import app.navigation.Main
import app.navigation.TemplateIndex
import app.navigation.ValuesIndex
import app.navigation.ValuesPaths
import com.altatix.navigation.structure.StructureAnswer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class HelmTest {
    /**
     * JUnit injects a fresh temporary folder for each test, used as the workspace root.
     */
    @TempDir
    lateinit var ws: Path

    private fun write(name: String, text: String) {
        val file = ws.resolve(name)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /** A chart "web" with a subchart redis under the quoted alias 'cache', and a values file outside it. */
    private fun chart() {
        write(
            "charts/web/Chart.yaml",
            "apiVersion: v2\nname: \"web\"\nversion: 1.2.0\ndependencies:\n  - name: \"redis\"\n    version: 17.0.0\n    alias: 'cache'\n",
        )
        write(
            "charts/web/values.yaml",
            "image:\n  repository: nginx\n  tag: \"1.25\"\nports:\n  - name: http\n    port: 80\nservice:\n  type: ClusterIP\n" +
                "cache:\n  port: 6380\nglobal:\n  region: eu\n",
        )
        write("charts/web/templates/_helpers.tpl", "{{- define \"web.name\" -}}\n{{ .Chart.Name }}-{{ .Values.image.tag }}\n{{- end }}\n")
        write(
            "charts/web/templates/deployment.yaml",
            "name: {{ include \"web.name\" . }}\n" +
                "label: {{ template \"web.name\" $ }}\n" +
                "api: {{ .Chart.APIVersion }}\n" +
                "image: {{ .Values.image.repository }}:{{ $.Values.image.tag }}\n" +
                "{{- range \$i, \$p := .Values.ports }}\n- port: {{ .name }}\n{{- end }}\n" +
                "{{- with .Values.service }}\ntype: {{ .type }}\n{{- end }}\n" +
                "{{- \$svc := .Values.service }}\nsvc: {{ \$svc.type }}\n" +
                "conf: {{ .Files.Get \"files/app.conf\" }}\n" +
                "cache: {{ .Values.cache.port }}\n",
        )
        write("charts/web/files/app.conf", "listen 80\n")
        write("charts/web/charts/redis/Chart.yaml", "name: redis\nversion: 17.0.0\n")
        write("charts/web/charts/redis/values.yaml", "port: 6379\n")
        write("charts/web/charts/redis/templates/svc.yaml", "port: {{ .Values.port }}\nregion: {{ .Values.global.region }}\n")
        write("envs/prod-values.yaml", "image:\n  tag: \"2.0\"\n")
    }

    /** Runs [command] with the caret [shift] characters into the first [needle] of [file]. */
    private fun run(command: String, file: String, needle: String, shift: Int = 1): StructureAnswer {
        val text = Files.readString(ws.resolve(file))
        // require throws with the needle as its message when the needle is absent. shift moves the
        // caret into the needle, so a shift of 0 is its first character.
        val index = text.indexOf(needle).also { require(it >= 0) { needle } } + shift
        val line = text.substring(0, index).count { it == '\n' }
        val column = index - (text.lastIndexOf('\n', index - 1) + 1)
        return Main(ws).run(listOf(command, file, "$line", "$column")) as StructureAnswer
    }

    /** Each hit as file:line:column (0-based). */
    private fun StructureAnswer.places() = hits.map { "${ws.relativize(it.file)}:${it.line}:${it.character}" }

    @Test
    fun valuesReferenceGoesToItsKeysAndAKeyToItsReads() {
        chart()
        val deployment = "charts/web/templates/deployment.yaml"
        // Shift 16 lands in `tag` of `$.Values.image.tag`. Both the chart's values.yaml and
        // envs/prod-values.yaml define image.tag.
        assertEquals(
            listOf("charts/web/values.yaml:2:2", "envs/prod-values.yaml:1:2"),
            run("definition", deployment, "\$.Values.image.tag", 16).places(),
        )
        assertEquals(listOf("charts/web/values.yaml:4:4"), run("definition", deployment, "{{ .name", 4).places())
        assertEquals(listOf("charts/web/values.yaml:7:2"), run("definition", deployment, "{{ .type", 4).places())
        // The subchart's own default comes through the parent's alias.
        assertEquals(
            listOf("charts/web/values.yaml:9:2", "charts/web/charts/redis/values.yaml:0:0"),
            run("definition", deployment, ".Values.cache.port", 15).places(),
        )
        // `$svc` is a template variable, so it is not resolved to a values key.
        assertTrue(run("definition", deployment, "\$svc.type", 5).message!!.contains("template variable"))
        assertEquals(
            listOf("charts/web/templates/_helpers.tpl:1:22", "charts/web/templates/deployment.yaml:3:43"),
            run("definition", "charts/web/values.yaml", "tag").places(),
        )
    }

    @Test
    fun includeGoesToItsDefineAndADefineToItsIncludes() {
        chart()
        val deployment = "charts/web/templates/deployment.yaml"
        val define = listOf("charts/web/templates/_helpers.tpl:0:12")
        // Both include and template resolve to `web.name` after `define "` at column 12. The
        // reverse hits are the names inside their quotes.
        assertEquals(define, run("definition", deployment, "web.name").places())
        assertEquals(define, run("definition", deployment, "\"web.name\" $", 2).places())
        assertEquals(
            listOf("$deployment:0:18", "$deployment:1:20"),
            run("definition", "charts/web/templates/_helpers.tpl", "web.name").places(),
        )
    }

    @Test
    fun chartFieldsFilesAndDependenciesGoToTheirFiles() {
        chart()
        val deployment = "charts/web/templates/deployment.yaml"
        // `.Chart.Name` goes to the `name` key and `.Chart.APIVersion` to `apiVersion`, each at
        // column 0 of Chart.yaml.
        assertEquals(listOf("charts/web/Chart.yaml:1:0"), run("definition", "charts/web/templates/_helpers.tpl", "Name").places())
        assertEquals(listOf("charts/web/Chart.yaml:0:0"), run("definition", deployment, "APIVersion").places())
        assertEquals(listOf("charts/web/files/app.conf:0:0"), run("definition", deployment, "files/app.conf").places())
        // The quoted dependency name still finds charts/redis.
        assertEquals(listOf("charts/web/charts/redis/Chart.yaml:0:0"), run("definition", "charts/web/Chart.yaml", "redis").places())
        // From Chart.yaml's apiVersion key to the template that reads .Chart.APIVersion.
        assertEquals(listOf("$deployment:2:9"), run("usages", "charts/web/Chart.yaml", "apiVersion").places())
    }

    @Test
    fun valuesFileOutsideAnyChartCountsOnlyWithAChartUnderTheWorkspace() {
        chart()
        assertEquals(
            listOf(
                "charts/web/values.yaml:2:2",
                "charts/web/templates/_helpers.tpl:1:22",
                "charts/web/templates/deployment.yaml:3:43",
            ),
            run("definition", "envs/prod-values.yaml", "tag").places(),
        )
        // With envs/ as the workspace, no chart lies under it.
        assertFalse(HelmStructure().handlesFile(ws.resolve("envs"), ws.resolve("envs/prod-values.yaml")))
    }

    @Test
    fun valuesPathsMatchListIndexes() {
        // `[]` matches any list index, two concrete indexes must be equal, and matchesPath needs
        // equal lengths. matchesPrefix accepts the shorter path as the start of the longer one.
        assertTrue(ValuesPaths.matchesPath(listOf("ports", "[0]", "name"), listOf("ports", "[]", "name")))
        assertFalse(ValuesPaths.matchesPath(listOf("ports", "[0]", "name"), listOf("ports", "[1]", "name")))
        assertFalse(ValuesPaths.matchesPath(listOf("ports", "[0]"), listOf("ports", "[]", "name")))
        assertTrue(ValuesPaths.matchesPrefix(listOf("Values", "ports", "[]", "name"), listOf("Values", "ports", "[2]")))
        assertEquals("ports[0].name", ValuesPaths.toDotted(listOf("ports", "[0]", "name")))

        // The second list item is a flow sequence and adds no entry. The flow mapping `{tag: x}`
        // adds image.tag, and the quoted 'http' is stored without quotes.
        val values = ValuesIndex.load(Path.of("values.yaml"), "ports:\n  - name: 'http'\n  - [a, b]\nimage: {tag: x}\n")
        assertEquals(
            listOf(
                listOf("ports"), listOf("ports", "[0]", "name"), listOf("image"), listOf("image", "tag"),
            ),
            values.entries.map { it.path },
        )
        assertEquals("http", values.findByPath(listOf("ports", "[]", "name"))!!.value)
        assertEquals("[2 items]", values.findByPath(listOf("ports"))!!.value)
        assertEquals(listOf("image"), values.findByPathPrefix(listOf("image", "digest"))!!.path)
    }

    @Test
    fun subchartValuesAreScopedUnderTheParentsAlias() {
        chart()
        val svc = "charts/web/charts/redis/templates/svc.yaml"
        // Inside redis, .Values.port resolves both to its own default and to cache.port in the
        // parent, whose values under the alias reach the subchart.
        assertEquals(
            listOf("charts/web/charts/redis/values.yaml:0:0", "charts/web/values.yaml:9:2"),
            run("definition", svc, ".port").places(),
        )
        // global.* is read from the parent as it is, not under the alias.
        assertEquals(listOf("charts/web/values.yaml:11:2"), run("definition", svc, "global.region", 8).places())
        // Shift 0 puts the caret on `port` under cache. Both the parent's read of
        // .Values.cache.port and the subchart's .Values.port are found.
        assertEquals(
            listOf("charts/web/templates/deployment.yaml:13:11", "$svc:0:10"),
            run("usages", "charts/web/values.yaml", "port: 6380", 0).places(),
        )
    }

    @Test
    fun standInParserGivesTheActionShapesTheIndexReads() {
        // Each line of this source tries one action shape. The last line holds an unclosed quoted
        // string and an action with no closing braces.
        val source = "{{ define \"x\" }}{{ .Values.a }}{{ end }}\n" +
            "{{ range \$i, \$e := .Values.list }}{{ .name }}{{ \$e.id }}{{ else }}{{ .none }}{{ end }}\n" +
            "{{ range .Values.items | default list | sortAlpha }}{{ .k }}{{ end }}\n" +
            "{{ with .Values.svc }}{{ .type }}{{ else }}{{ .b }}{{ end }}\n" +
            "{{ \$.Values.é.f }}{{ block \"blk\" . }}{{ end }}{{ template \"t\" }}{{ include \"inc\" . | quote }}\n" +
            "{{ end }}{{ (.Files.Get `conf/a`) }}{{ .Values.broken \"x }}{{ if .Values.open }}{{ .Values.last }}"
        val index = TemplateIndex.load(Path.of("t.yaml"), source)
        // Paths follow the dot in scope. Inside range the item gets `[]`, and a pipeline after
        // range keeps its first value. `$e.id` has no path (null), and else branches fall back to
        // the outer dot (`none`, `b`). The action with the unclosed quote adds nothing, yet the
        // `if` and the unclosed last action still do.
        assertEquals(
            listOf(
                "Values.a", "Values.list", "Values.list.[].name", null, "none", "Values.items", "Values.items.[].k",
                "Values.svc", "Values.svc.type", "b", "Values.é.f", "Files.Get", "Values.open", "Values.last",
            ),
            index.refs.map { it.path()?.joinToString(".") },
        )
        assertEquals("define \"x\"", index.refs.first().container)
        // Spans are UTF-8 bytes: "é" takes two.
        val f = index.refs.single { it.parts.last().text == "f" }.parts.last().span
        assertEquals("f", source.toByteArray().copyOfRange(f.start, f.end).decodeToString())
        assertEquals(listOf("x", "blk"), index.definitions.map { it.name })
        // `block` both defines and invokes `blk`. Template and include names count as invocations.
        assertEquals(listOf("blk", "t", "inc"), index.invocations.map { it.name })
        // A backquoted raw string gives the file name.
        assertEquals(listOf("conf/a"), index.fileNames.map { it.name })
    }
}
