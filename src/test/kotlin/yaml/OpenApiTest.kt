/*
 * Checks $ref navigation in OpenAPI and Swagger YAML. Definition from a ref goes to the node its
 * JSON Pointer names, either in the same file or in a file found next to the referring one.
 * Definition from a target component lists the refs that point to it, and usages from a ref lists
 * every ref to the same target. Other cases cover pointer escaping, where ~0 stands for ~ and ~1
 * for /, a file ref with no pointer, and the messages for a pointer that is not found and for a
 * file outside the opened folder.
 */
package yaml

import com.altatix.navigation.structure.yaml.OpenApiNavigator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OpenApiTest : YamlWorkspace() {
    /**
     * ${'$'} writes a literal dollar sign inside the raw string, so the files hold $ref keys. The
     * two refs to Pet use double and single quotes, and both must reach the same target.
     */
    private fun spec() {
        write(
            "api/openapi.yaml",
            """
            openapi: 3.0.3
            paths:
              /pets:
                get:
                  responses:
                    "200":
                      schema:
                        ${'$'}ref: "#/components/schemas/PetList"
              /pets/{id}:
                get:
                  responses:
                    "200":
                      schema:
                        ${'$'}ref: "common.yaml#/components/schemas/Pet"
            components:
              schemas:
                PetList:
                  items:
                    ${'$'}ref: 'common.yaml#/components/schemas/Pet'
            """.trimIndent() + "\n",
        )
        write(
            "api/common.yaml",
            """
            components:
              schemas:
                Pet:
                  type: object
            """.trimIndent() + "\n",
        )
    }

    @Test
    fun refGoesToItsTargetInThisOrAnotherFile() {
        spec()
        // Shift 1 puts the caret on the slash after #, inside a local pointer that resolves within
        // openapi.yaml.
        assertEquals(listOf(place("api/openapi.yaml", "PetList:")), places(run("definition", "api/openapi.yaml", "#/components/schemas/PetList")))
        assertEquals(listOf(place("api/common.yaml", "Pet:")), places(run("definition", "api/openapi.yaml", "common.yaml#")))
    }

    @Test
    fun componentListsTheRefsToIt() {
        spec()
        // Definition on a target rather than on a ref answers with the refs that point to it, in
        // the order they appear in openapi.yaml.
        val answer = run("definition", "api/common.yaml", "Pet:")
        assertEquals(listOf(place("api/openapi.yaml", "common.yaml#"), place("api/openapi.yaml", "common.yaml#", nth = 2)), places(answer))
    }

    @Test
    fun usagesFromARefListEveryRefToTheSameTarget() {
        spec()
        // Starting from the second ref, the answer still includes that ref and the other one.
        val answer = run("usages", "api/openapi.yaml", "common.yaml#", nth = 2)
        assertEquals(listOf(place("api/openapi.yaml", "common.yaml#"), place("api/openapi.yaml", "common.yaml#", nth = 2)), places(answer))
    }

    @Test
    fun jsonPointerResolution() {
        write(
            "spec/api.yaml",
            """
            swagger: "2.0"
            definitions:
              a/b: {type: string}
              x~y: {type: string}
            refs:
              - ${'$'}ref: "#/definitions/a~1b"
              - ${'$'}ref: "#/definitions/x~0y"
              - ${'$'}ref: "#/definitions/none"
              - ${'$'}ref: "models.yaml"
              - ${'$'}ref: "https://example.com/s.yaml#/Pet"
              - ${'$'}ref: "../../outside.yaml"
            """.trimIndent() + "\n",
        )
        // models.yaml exists so that the ref with no pointer has a file to open.
        write("spec/models.yaml", "Pet: {}\n")
        // The caret sits on the ~ of a~1b, and the key it reaches is written a/b.
        assertEquals(listOf(place("spec/api.yaml", "a/b")), places(run("definition", "spec/api.yaml", "a~1b")))
        assertEquals(listOf(place("spec/api.yaml", "x~y")), places(run("definition", "spec/api.yaml", "x~0y")))
        // The reverse escapes the key the same way, so the ref is found.
        assertEquals(listOf(place("spec/api.yaml", "#/definitions/a~1b")), places(run("usages", "spec/api.yaml", "a/b")))
        // The message quotes the whole ref and the workspace-relative path of the file that was
        // searched.
        assertEquals("Pointer \"#/definitions/none\" was not found in spec/api.yaml.", run("definition", "spec/api.yaml", "none").message)
        // No pointer: the start of the file.
        assertEquals(listOf("spec/models.yaml:0:0"), places(run("definition", "spec/api.yaml", "models")))
        // Remote refs and refs leaving the opened folder are not followed.
        assertEquals("Referenced file in \"https://example.com/s.yaml#/Pet\" was not found inside the opened folder.", run("definition", "spec/api.yaml", "https").message)
        // From spec/, ../../ climbs above the workspace root.
        assertEquals("Referenced file in \"../../outside.yaml\" was not found inside the opened folder.", run("definition", "spec/api.yaml", "outside").message)
        // "~01" decodes to "~1", not "/".
        assertEquals(listOf("a", "~1"), OpenApiNavigator.splitPointer("/a/~01"))
        assertEquals("~0~1", OpenApiNavigator.escapePointer("~/"))
    }
}
