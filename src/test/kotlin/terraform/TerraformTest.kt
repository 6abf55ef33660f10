/*
 * Runs definition and usages commands through the program's entry point against Terraform and
 * Terragrunt files written into a temporary folder. Each test checks either the `file:line:column`
 * of every hit or the message given when nothing can be followed. Most tests call setUp first,
 * which writes a root module, a tfvars file, a module manifest under .terraform, two local modules
 * and a small Terragrunt tree; the rule tests write their own files. Carets come from the
 * inherited `at` helper, which counts 0-based lines and columns in UTF-16 characters. Two tests
 * call the module resolver and the config loader directly instead of going through the command
 * line.
 */
package terraform

import app.navigation.TerraformModuleResolver
import app.navigation.TerragruntConfig
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.terraform.TfBlock
import com.altatix.navigation.structure.terraform.TfLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import support.Workspace

/**
 * The workspace sits in a `repo` subfolder of the temporary folder, so a test can write a file
 * just outside the root with a `../` name.
 */
class TerraformTest : Workspace() {
    /** The workspace; its parent holds a file outside it. */
    override val ws: Path get() = dir.resolve("repo")

    /** A root module calling a local and a remote module, and a Terragrunt tree with an include and a dependency. */
    private fun setUp() {
        write(
            "main.tf",
            """
            variable "region" {
              default = "eu-west-1"
            }
            locals {
              name = "é-${'$'}{var.region}"
            }
            module "net" {
              source = "./modules/net"
              cidr   = "10.0.0.0/16"
            }
            module "remote" {
              source  = "terraform-aws-modules/vpc/aws"
            }
            data "aws_ami" "ubuntu" {}
            resource "aws_instance" "web" {
              count = 2
              ami   = data.aws_ami.ubuntu.id
              tags  = { Name = "${'$'}{local.name}-${'$'}{count.index}", Vpc = module.net.vpc_id }
            }
            resource "aws_s3_bucket" "b" {
              for_each = toset(["a"])
              bucket   = each.key
              acl      = self.bucket
            }
            output "web" {
              value = aws_instance.web[0].id
            }
            """.trimIndent() + "\n",
        )
        // This key gives region a value, so it appears both as a second definition hit and as a
        // usage of the variable.
        write("terraform.tfvars", "region = \"us-east-1\"\n")
        write("modules/net/variables.tf", "variable \"cidr\" {}\n")
        write("modules/net/outputs.tf", "output \"vpc_id\" {\n  value = \"x\"\n}\n")
        write("modules/app/variables.tf", "variable \"vpc_id\" {}\n")
        // The manifest maps module key `remote` to a folder under .terraform/modules, and only
        // through it does the registry-style source of module remote reach a file.
        write(".terraform/modules/modules.json", """{"Modules":[{"Key":"remote","Dir":".terraform/modules/remote"}]}""")
        write(".terraform/modules/remote/main.tf", "variable \"name\" {}\n")
        write("live/common.hcl", "locals {\n  env = \"prod\"\n}\n")
        // This config's source is modules/net, so the outputs of a dependency on ../vpc are looked
        // up in modules/net/outputs.tf.
        write("live/vpc/terragrunt.hcl", "terraform {\n  source = \"../../modules/net\"\n}\n")
        // The app config has an include, a dependency on ../vpc and a source of modules/app; its
        // inputs keys are matched against the variables of modules/app.
        write(
            "live/app/terragrunt.hcl",
            """
            include "root" {
              path = find_in_parent_folders("common.hcl")
            }
            dependency "vpc" {
              config_path = "../vpc"
            }
            terraform {
              source = "../../modules/app"
            }
            inputs = {
              vpc_id = dependency.vpc.outputs.vpc_id
              env    = include.root.locals.env
            }
            """.trimIndent() + "\n",
        )
    }

    @Test
    fun referencesGoToTheirDeclarations() {
        setUp()
        // After a non-ASCII character on the same line: the variable, then the value a .tfvars gives it.
        assertEquals(listOf("main.tf:0:10", "terraform.tfvars:0:0"), places(at("definition", "main.tf", "var.region", 5)))
        assertEquals(listOf("main.tf:4:2"), places(at("definition", "main.tf", "local.name", 7)))
        assertEquals(listOf("modules/net/outputs.tf:0:8"), places(at("definition", "main.tf", "module.net.vpc_id", 12)))
        assertEquals(listOf("main.tf:13:16"), places(at("definition", "main.tf", "data.aws_ami", 6)))
        assertEquals(listOf("main.tf:14:25"), places(at("definition", "main.tf", "aws_instance.web[", 13)))
        // self leads to the name label `b` of the enclosing resource, at 19:26.
        assertEquals(listOf("main.tf:19:26"), places(at("definition", "main.tf", "self.bucket")))
        assertEquals(listOf("main.tf:15:2"), places(at("definition", "main.tf", "count.index")))
        assertEquals(listOf("main.tf:20:2"), places(at("definition", "main.tf", "each.key")))
    }

    @Test
    fun declarationsListTheirUsages() {
        setUp()
        val usages = at("usages", "main.tf", "region", 1)
        assertEquals(listOf("main.tf:4:14", "terraform.tfvars:0:0"), places(usages))
        assertEquals(listOf("main.tf:25:10"), places(at("definition", "main.tf", "\"web\" {", 1)))
    }

    @Test
    fun tfvarsKeyGoesToItsVariable() {
        setUp()
        // Only the first hit is checked here: the variable itself.
        assertEquals("main.tf:0:10", places(at("definition", "terraform.tfvars", "region")).first())
    }

    @Test
    fun moduleSourceGoesToTheModuleFolder() {
        setUp()
        // The caret sits at the start of the path inside the quotes; the single hit belongs to
        // module.net and lies in the modules/net folder.
        val local = at("definition", "main.tf", "./modules/net")
        assertEquals("module.net", local.hits.single().container)
        assertEquals(ws.resolve("modules/net"), local.hits.single().file.parent)
        val remote = at("definition", "main.tf", "terraform-aws-modules")
        assertEquals(listOf(".terraform/modules/remote/main.tf:0:0"), places(remote))
    }

    @Test
    fun moduleArgumentGoesToTheModuleVariable() {
        setUp()
        assertEquals(listOf("modules/net/variables.tf:0:10"), places(at("definition", "main.tf", "cidr")))
    }

    @Test
    fun terragruntPathsGoToTheirFiles() {
        setUp()
        val app = "live/app/terragrunt.hcl"
        // find_in_parent_folders with a file name leads to that file, `../vpc` leads to that
        // folder's terragrunt.hcl, and include.root.locals.env (shift 7 on `env`) leads to the
        // local inside the included file.
        assertEquals(listOf("live/common.hcl:0:0"), places(at("definition", app, "find_in_parent_folders")))
        assertEquals(listOf("live/vpc/terragrunt.hcl:0:0"), places(at("definition", app, "\"../vpc\"")))
        assertEquals(listOf("live/common.hcl:1:2"), places(at("definition", app, "locals.env", 7)))
    }

    @Test
    fun dependencyOutputGoesToTheOutputInTheDependencysModule() {
        setUp()
        // Shift 8 lands on vpc_id past `outputs.`. The chain runs from dependency vpc to
        // config_path ../vpc, then to that config's source ../../modules/net, and ends at its
        // output.
        val answer = at("definition", "live/app/terragrunt.hcl", "outputs.vpc_id", 8)
        assertEquals(listOf("modules/net/outputs.tf:0:8"), places(answer))
    }

    @Test
    fun inputsKeyGoesToTheModuleVariable() {
        setUp()
        // An inputs key is matched against the variables of this config's own source, modules/app.
        val answer = at("definition", "live/app/terragrunt.hcl", "vpc_id =")
        assertEquals(listOf("modules/app/variables.tf:0:10"), places(answer))
    }

    // Rules

    @Test
    fun iterationVariablesReadTheEnclosingBlockOnly() {
        // This resource has neither count nor for_each, so both iteration references have nothing
        // to read.
        write("main.tf", "resource \"null_resource\" \"a\" {\n  triggers = { i = count.index, k = each.key }\n}\n")
        assertEquals("null_resource.a has no count.", at("definition", "main.tf", "count").message)
        assertEquals("null_resource.a has no for_each.", at("definition", "main.tf", "each").message)
        // Usages on `each` answers with an explanation message instead of hits.
        assertTrue(at("usages", "main.tf", "each").message!!.startsWith("each means the current repetition of null_resource.a"))
        // Outside any block there is nothing to iterate.
        write("main.tf", "output \"o\" { value = 1 }\nx = count.index\n")
        // A top-level attribute is outside every block.
        assertTrue(at("definition", "main.tf", "count").message!!.startsWith("Nothing to follow here."))
    }

    /**
     * Builds a module block labelled `m` whose attributes come from parsing a one-line source
     * assignment; its spans are all zero.
     */
    private fun module(source: String) =
        TfBlock(kind = "module", labels = listOf(TfLabel("m", Span(0, 0))), span = Span(0, 0),
            attributes = TerragruntConfig.load(ws.resolve("x.tf"), "source = \"$source\"\n").attributes)

    @Test
    fun moduleSourcesResolveLocallyOrThroughTheManifestInsideTheRoot() {
        Files.createDirectories(ws.resolve("a/modules/x/sub"))
        Files.createDirectories(ws.resolve("a/.terraform/modules/m"))
        val dir = ws.resolve("a")
        // The root is ws and the calling module's folder is `a`; the lambda hands the resolver the
        // given manifest text, with null standing for no manifest.
        val resolve = { source: String, manifest: String? -> TerraformModuleResolver.resolveModuleSource(ws, dir, module(source)) { manifest } }
        // From `a`, "./modules//x/sub?ref=v1" yields a/modules/x/sub: the double slash and the ref
        // query do not stop the local lookup, and the folder exists because it was created above.
        assertEquals(ws.resolve("a/modules/x/sub"), resolve("./modules//x/sub?ref=v1", null))
        // From ws/a, `../../outside` climbs above ws.
        assertNull(resolve("../../outside", null), "a folder outside the root")
        assertNull(resolve("./modules/missing", null), "a folder that does not exist")
        val manifest = """{"Modules":[{"Key":"other","Dir":"x"},{"Key":"m","Dir":".terraform/modules/m"}]}"""
        // Manifest entries are matched by a Key equal to the block label `m`, and the `other`
        // entry is skipped; the Dir is resolved against folder `a`.
        assertEquals(ws.resolve("a/.terraform/modules/m"), resolve("hashicorp/x/aws", manifest))
        assertNull(resolve("hashicorp/x/aws", null), "no manifest")
        assertNull(resolve("hashicorp/x/aws", "{not json"), "a malformed manifest")
        assertNull(resolve("hashicorp/x/aws", """{"Modules":[{"Key":"other","Dir":"x"}]}"""), "no entry")
    }

    @Test
    fun terragruntPathFunctionsStayInsideTheRoot() {
        // An empty config at live/ is what the argument-less parent-folder search should reach,
        // because live/a/b holds its own terragrunt.hcl.
        write("live/terragrunt.hcl", "")
        write("live/a/b/terragrunt.hcl", "include {\n  path = find_in_parent_folders()\n}\ndependency \"d\" {\n  config_path = \"../../../..\"\n}\n")
        val file = "live/a/b/terragrunt.hcl"
        // Without an argument find_in_parent_folders looks for terragrunt.hcl, skipping the file's own folder.
        assertEquals(listOf("live/terragrunt.hcl:0:0"), places(at("definition", file, "find_in")))
        // A config_path that climbs out of the root is not followed.
        val outside = at("definition", file, "../../")
        assertEquals("Terragrunt target \"../../../..\" was not found inside the opened folder.", outside.message)
        // Nor a parent-folder search that climbs out of the root.
        write("../outside.hcl", "")
        write(file, "include {\n  path = find_in_parent_folders(\"../outside.hcl\")\n}\n")
        val above = at("definition", file, "find_in")
        assertEquals("Terragrunt target \"../outside.hcl\" was not found inside the opened folder.", above.message)
    }
}
