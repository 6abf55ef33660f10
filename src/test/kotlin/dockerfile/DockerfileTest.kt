/*
 * Checks navigation in Dockerfiles. setUp writes a file with three stages. Each test puts the
 * caret inside a needle and compares the declarations or references found. The rule tests cover
 * ARG and ENV scope per stage, defaulted expansions, undeclared names and other Dockerfile names.
 * `${'$'}` in the raw string yields a literal dollar.
 */
package dockerfile

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import support.Workspace

class DockerfileTest : Workspace() {
    private fun setUp(name: String = "Dockerfile") = write(
        name,
        """
        ARG BASE=alpine:3.20
        ARG VERSION=1
        FROM ${'$'}{BASE} AS build
        ARG VERSION
        ENV APP_HOME=/app
        WORKDIR ${'$'}{APP_HOME:-/srv}
        RUN echo "é ${'$'}VERSION" > ${'$'}{APP_HOME}/v
        FROM build AS test
        RUN cat ${'$'}APP_HOME/v ${'$'}VERSION ${'$'}BASE
        FROM alpine:3.20
        COPY --from=build /app /app
        COPY --from=0 /app/v /v
        """.trimIndent() + "\n",
    )

    private val stageRefs = listOf("Dockerfile:7:5", "Dockerfile:10:12", "Dockerfile:11:12")
    private val appHomeRefs = listOf("Dockerfile:5:10", "Dockerfile:6:26", "Dockerfile:8:9")

    @Test
    fun stageReferencesGoToTheStage() {
        setUp()
        for ((needle, shift) in listOf("FROM build" to 5, "--from=build" to 8, "--from=0" to 7)) {
            assertEquals(listOf("Dockerfile:2:16"), places(at("definition", "Dockerfile", needle, shift)), needle)
        }
    }

    @Test
    fun aliasListsTheInstructionsUsingTheStage() {
        setUp()
        assertEquals(stageRefs, places(at("definition", "Dockerfile", "AS build", 4)))
    }

    @Test
    fun variablesGoToTheirDeclarations() {
        setUp()
        assertEquals(listOf("Dockerfile:0:4"), places(at("definition", "Dockerfile", "{BASE}", 1)))
        // Inside RUN, after a non-ASCII character: the stage's own ARG, not the global one.
        assertEquals(listOf("Dockerfile:3:4"), places(at("definition", "Dockerfile", "\$VERSION", 1)))
        assertEquals(listOf("Dockerfile:4:4"), places(at("definition", "Dockerfile", "{APP_HOME}", 1)))
    }

    @Test
    fun declarationsListTheirReferences() {
        setUp()
        assertEquals(appHomeRefs, places(at("definition", "Dockerfile", "APP_HOME=")))
    }

    @Test
    fun findUsagesOfStagesAndVariables() {
        setUp()
        assertEquals(stageRefs, places(at("usages", "Dockerfile", "--from=0", 7)))
        assertEquals(appHomeRefs, places(at("usages", "Dockerfile", "{APP_HOME}", 1)))
    }

    // Rules

    @Test
    fun variableVisibilityAcrossStages() {
        setUp()
        // ENV is inherited from the parent stage; ARG is not, so the global ARG answers.
        assertEquals(listOf("Dockerfile:4:4"), places(at("definition", "Dockerfile", "\$APP_HOME/v", 1)))
        assertEquals(listOf("Dockerfile:1:4"), places(at("definition", "Dockerfile", "\$VERSION", 1, nth = 2)))
        assertEquals(listOf("Dockerfile:0:4"), places(at("definition", "Dockerfile", "\$BASE", 1)))
    }

    @Test
    fun aDefaultedExpansionNamesOnlyTheVariable() {
        setUp()
        val answer = at("definition", "Dockerfile", "{APP_HOME:-", 1)
        assertEquals(listOf("Dockerfile:4:4"), places(answer))
        val usage = at("usages", "Dockerfile", "{APP_HOME:-", 1).hits.first()
        assertEquals(18, usage.endCharacter)
        // Replaces the fixture with a file that has no ARG or ENV at all.
        write("Dockerfile", "FROM alpine\nUSER \${UID:-1000}\nRUN for f in *; do echo \$f; done\n")
        assertEquals("Variable \"UID\" is not declared by ARG or ENV in this Dockerfile.", at("definition", "Dockerfile", "UID").message)
        // A shell variable that no ARG or ENV declares is not taken as a reference.
        assertEquals("Nothing to follow here.", at("definition", "Dockerfile", "\$f", 1).message!!.substringBefore(" Put"))
    }

    @Test
    fun unknownStagesAndOtherFileNames() {
        // A file named *.dockerfile under build/ is still read. `--from=nope` names no stage, so
        // the answer is only a message.
        write("build/app.dockerfile", "FROM alpine AS base\nCOPY --from=nope /a /a\nFROM base\n")
        assertEquals("No build stage \"nope\" is declared in this Dockerfile.", at("definition", "build/app.dockerfile", "nope").message)
        for (name in listOf("Containerfile", "dockerfile.dev")) {
            setUp(name)
            assertEquals(listOf("$name:2:16"), places(at("definition", name, "FROM build", 5)), name)
        }
    }
}
