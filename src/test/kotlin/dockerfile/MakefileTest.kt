/*
 * Checks navigation in Makefiles: includes, variable references and assignments, prerequisites and
 * targets. setUp writes a Makefile that includes common.mk. The later tests write their own files
 * to cover nested includes, an include cycle, a path outside the root, and which makefiles a .mk
 * file sees.
 */
package dockerfile

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import support.Workspace

class MakefileTest : Workspace() {
    private fun setUp() {
        write(
            "Makefile",
            """
            include common.mk

            BIN := app

            .PHONY: all test

            all: build test

            build: .venv
            	go build -o $(BIN) ${'$'}{GOFLAGS}

            test: build
            	go test ./...

            .venv: requirements.txt
            	python3 -m venv .venv
            """.trimIndent() + "\n",
        )
        write("common.mk", "GOFLAGS ?= -mod=vendor\nOUT := $(BIN)/out\n")
        write("requirements.txt", "")
    }

    @Test
    fun includePathGoesToTheFile() {
        setUp()
        assertEquals(listOf("common.mk:0:0"), places(at("definition", "Makefile", "common.mk")))
    }

    @Test
    fun variableReferencesGoToAssignmentsAcrossIncludes() {
        setUp()
        assertEquals(listOf("Makefile:2:0"), places(at("definition", "Makefile", "(BIN)", 1)))
        assertEquals(listOf("common.mk:0:0"), places(at("definition", "Makefile", "{GOFLAGS}", 1)))
        // From a .mk file, the makefile including it is searched too.
        assertEquals(listOf("Makefile:2:0"), places(at("definition", "common.mk", "(BIN)", 1)))
    }

    @Test
    fun prerequisiteGoesToItsRuleOrFile() {
        setUp()
        assertEquals(listOf("Makefile:8:0"), places(at("definition", "Makefile", "build test")))
        assertEquals(listOf("requirements.txt:0:0"), places(at("definition", "Makefile", "requirements")))
    }

    @Test
    fun targetListsTheRulesDependingOnIt() {
        setUp()
        val answer = at("definition", "Makefile", "test:")
        // Two rules name `test`: `.PHONY: all test` at column 12, of kind phony, and `all: build
        // test` at column 11, of kind prerequisite.
        assertEquals(listOf("Makefile:4:12", "Makefile:6:11"), places(answer))
        assertEquals(listOf("phony", "prerequisite"), answer.hits.map { it.kind })
    }

    @Test
    fun assignmentListsItsReferences() {
        setUp()
        assertEquals(listOf("Makefile:9:15", "common.mk:1:9"), places(at("definition", "Makefile", "BIN :=")))
        assertEquals(listOf("Makefile:6:5", "Makefile:11:6"), places(at("usages", "Makefile", "build:")))
    }

    // Rules

    @Test
    fun dotFilesAreTargetsButSpecialTargetsAreNot() {
        setUp()
        assertEquals(listOf("Makefile:14:0"), places(at("definition", "Makefile", ".venv")))
        assertEquals(listOf("Makefile:8:7"), places(at("definition", "Makefile", ".venv:")))
        assertEquals("Nothing to follow here.", at("definition", "Makefile", ".PHONY").message!!.substringBefore(" Put"))
    }

    @Test
    fun includesAreFollowedRecursivelyInsideTheRoot() {
        write("Makefile", "include mk/a.mk\n-include ../outside.mk\nall:\n\techo $(DEEP)\n")
        // mk/b.mk is found from the root, though a.mk lives in mk/; its include back to Makefile closes a cycle.
        write("mk/a.mk", "include mk/b.mk\n")
        write("mk/b.mk", "include ../Makefile\nDEEP = 2\n")
        assertEquals(listOf("mk/b.mk:1:0"), places(at("definition", "Makefile", "DEEP")))
        // `-include` of a path above the root gives only a message.
        assertEquals(
            "Included Makefile \"../outside.mk\" was not found inside the opened folder.",
            at("definition", "Makefile", "outside").message,
        )
    }

    @Test
    fun aMkFileSeesOnlyTheMakefilesIncludingItDirectly() {
        write("Makefile", "include mk/a.mk\nX = 1\n")
        write("mk/a.mk", "include mk/b.mk\nY = 2\n")
        write("mk/b.mk", "Z = $(X) $(Y)\n")
        // b.mk is included by a.mk, so Y resolves. X is assigned in Makefile, which includes only
        // a.mk, so b.mk cannot see it.
        assertEquals(listOf("mk/a.mk:1:0"), places(at("definition", "mk/b.mk", "(Y)", 1)))
        assertEquals("Variable \"X\" is not assigned in this Makefile or its includes.", at("definition", "mk/b.mk", "(X)", 1).message)
    }
}
