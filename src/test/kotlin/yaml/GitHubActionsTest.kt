/*
 * Runs definition and usages commands over two GitHub Actions workflows and a local composite
 * action. The ci workflow declares a dispatch input, workflow and job env, job outputs, a local
 * action use and a call to the deploy workflow, which declares matching workflow_call inputs and
 * secrets. Expectations use YamlWorkspace's place with the first occurrence of a needle; in most
 * cases that occurrence is the declaration, because the declaration is written before its uses.
 * The last test writes its own workflow to cover scoping, dashed names and malformed expressions.
 */
package yaml

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GitHubActionsTest : YamlWorkspace() {
    private val ci = ".github/workflows/ci.yml"
    private val deploy = ".github/workflows/deploy.yml"
    private val action = ".github/actions/setup/action.yml"

    /**
     * In ci, deploy is a reusable-workflow job: its `with` and `secrets` keys must match the
     * inputs and secrets that deploy.yml declares under workflow_call.
     */
    private fun workflows() {
        write(
            ci,
            """
            on:
              workflow_dispatch:
                inputs:
                  target: {type: string}
            env:
              REGISTRY: ghcr.io
            jobs:
              build-job:
                env:
                  TAG: latest
                outputs:
                  image-tag: ${'$'}{{ steps.meta.outputs.tag }}
                steps:
                  - uses: ./.github/actions/setup
                  - run: echo "${'$'}{{ env.REGISTRY }}/${'$'}{{ inputs.target }}:${'$'}{{ env.TAG }}"
              deploy:
                needs: [build-job]
                uses: ./.github/workflows/deploy.yml
                with:
                  image: ${'$'}{{ needs.build-job.outputs.image-tag }}
                secrets:
                  token: ${'$'}{{ secrets.GITHUB_TOKEN }}
            """.trimIndent() + "\n",
        )
        write(
            deploy,
            """
            on:
              workflow_call:
                inputs:
                  image: {type: string}
                secrets:
                  token: {required: true}
            jobs:
              push:
                steps:
                  - run: echo "${'$'}{{ inputs.image }} ${'$'}{{ secrets.token }}"
            """.trimIndent() + "\n",
        )
        // A composite action whose folder a local `uses:` path names.
        write(action, "inputs:\n  version: {}\nruns:\n  using: composite\n")
    }

    @Test
    fun expressionGoesToItsDeclaration() {
        workflows()
        // env and inputs references in `${{ }}` lead to the workflow env key and the
        // workflow_dispatch input; TAG leads to the job's own env.
        assertEquals(listOf(place(ci, "REGISTRY")), places(run("definition", ci, "REGISTRY }}")))
        assertEquals(listOf(place(ci, "target")), places(run("definition", ci, "target }}")))
        assertEquals(listOf(place(ci, "TAG")), places(run("definition", ci, "TAG }}")))
        // needs.build-job.outputs.image-tag leads to the outputs key of build-job; the `build-job`
        // part leads to the job itself.
        assertEquals(listOf(place(ci, "image-tag")), places(run("definition", ci, "image-tag }}")))
        assertEquals(listOf(place(ci, "build-job")), places(run("definition", ci, "build-job.outputs")))
        // secrets.token in the called workflow leads to its workflow_call secret.
        assertEquals(listOf(place(deploy, "token")), places(run("definition", deploy, "token }}")))
    }

    @Test
    fun needsGoesToTheJob() {
        workflows()
        assertEquals(listOf(place(ci, "build-job")), places(run("definition", ci, "build-job]")))
    }

    @Test
    fun needsGoesToTheJobBesideAHelmChart() {
        workflows()
        write("Chart.yaml", "apiVersion: v2\nname: demo\nversion: 0.1.0\n")
        // A Chart.yaml at the root does not change how needs is read.
        assertEquals(listOf(place(ci, "build-job")), places(run("definition", ci, "build-job]")))
    }

    @Test
    fun localUsesGoesToTheActionOrWorkflow() {
        workflows()
        assertEquals(listOf("$action:0:0"), places(run("definition", ci, "./.github/actions")))
        assertEquals(listOf("$deploy:0:0"), places(run("definition", ci, "./.github/workflows")))
    }

    @Test
    fun callKeysGoToTheCalledWorkflowsInputAndSecret() {
        workflows()
        // The first `image:` and `token:` in ci are the keys under the deploy job's with and
        // secrets, and they lead to deploy.yml's declarations.
        assertEquals(listOf(place(deploy, "image")), places(run("definition", ci, "image:")))
        assertEquals(listOf(place(deploy, "token")), places(run("definition", ci, "token:")))
    }

    @Test
    fun declarationListsItsUses() {
        workflows()
        // The job: its `needs:` entry and the expression naming it, each once.
        assertEquals(
            listOf(place(ci, "build-job]"), place(ci, "build-job.outputs")),
            places(run("usages", ci, "build-job:")),
        )
        // A job output's only use is the needs expression in the deploy job.
        assertEquals(listOf(place(ci, "image-tag }}")), places(run("usages", ci, "image-tag:")))
        // In deploy.yml, the first `image:` is the workflow_call input, whose use is inputs.image.
        assertEquals(listOf(place(deploy, "image }}")), places(run("usages", deploy, "image:")))
    }

    @Test
    fun expressionReferenceRules() {
        write(
            ".github/workflows/rules.yml",
            """
            env:
              NAME: top
            jobs:
              a-job:
                env:
                  NAME: job
                steps:
                  - run: echo "héllo ${'$'}{{ env.NAME }} ${'$'}{{ inputs }} ${'$'}{{ needs.a-job.result }}"
              b:
                steps:
                  - run: echo "${'$'}{{ env.NAME }} ${'$'}{{ secrets.NOPE }} ${'$'}{{ inputs.missing"
            """.trimIndent() + "\n",
        )
        // The run line of a-job contains é, which counts as one character in the expected columns.
        val f = ".github/workflows/rules.yml"
        // A job's own env wins over the workflow's; another job gets the workflow's. A multi-byte
        // character before the expression does not shift the span.
        assertEquals(listOf(place(f, "NAME: job")), places(run("definition", f, "NAME }}")))
        // nth = 2 is the expression in job b, which has no env of its own.
        assertEquals(listOf(place(f, "NAME: top")), places(run("definition", f, "NAME }}", nth = 2)))
        // Dashed names are read whole.
        assertEquals(listOf(place(f, "a-job")), places(run("definition", f, "a-job.result")))
        // A bare context names nothing; an unterminated expression is not read.
        assertEquals(true, run("definition", f, "inputs }}").message!!.startsWith("Nothing to follow"))
        assertEquals(true, run("definition", f, "missing").message!!.startsWith("Nothing to follow"))
        // The message names on.workflow_call.secrets even though this workflow has no `on`
        // section.
        assertEquals(
            "Secret \"NOPE\" is not declared under on.workflow_call.secrets (it may be a repository/environment secret).",
            run("definition", f, "NOPE").message,
        )
    }
}
