package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

/**
 * One HCL block. [kind] is e.g. resource, data, module, variable, output, local, terraform,
 * dependency or include. [labels] are the quoted labels in order
 * (`resource "aws_x" "y"` -> ["aws_x", "y"]). [span] covers the whole block.
 */
data class TfBlock(
    val kind: String,
    val labels: List<TfLabel>,
    val span: Span,
    val attributes: List<TfAttribute>,
) {
    /** The block's own name label: `module "vpc"` -> "vpc"; `resource "t" "n"` -> "n". */
    val name: TfLabel? get() = labels.getOrNull(
        if (kind == RESOURCE || kind == DATA) 1 else 0
    )

    /** For resource/data blocks, the type label (`resource "aws_instance"` -> "aws_instance"). */
    val type: String get() = labels.firstOrNull()?.text.orEmpty()

    /** The attribute with [name], if declared directly in this block. */
    fun attribute(name: String): TfAttribute? = attributes.firstOrNull { it.name == name }

    /** The reference address for this block, e.g. `dependency.vpc`, `local.name`. */
    val address: String get() = when (kind) {
        // A block without its name label puts the literal text "null" here, e.g. `var.null`.
        VARIABLE -> "var.${name?.text}"
        LOCAL -> "local.${name?.text}"
        MODULE -> "module.${name?.text}"
        OUTPUT -> "output.${name?.text}"
        // Data addresses keep the type label: `data "aws_ami" "x"` -> `data.aws_ami.x`.
        DATA -> "data.${type}.${name?.text}"
        // Resources drop the kind: `resource "aws_instance" "web"` -> `aws_instance.web`. Unlisted
        // kinds join the kind and every label with dots.
        RESOURCE -> "$type.${name?.text}"
        else -> listOf(kind).plus(labels.map { it.text }).joinToString(".")
    }

    /**
     * Compared against [kind]. Only RESOURCE and DATA take [name] from the second label.
     */
    companion object {
        const val RESOURCE = "resource"
        const val DATA = "data"
        const val MODULE = "module"
        const val VARIABLE = "variable"
        const val OUTPUT = "output"
        const val LOCAL = "local"
        const val TERRAFORM = "terraform"
        const val DEPENDENCY = "dependency"
        const val INCLUDE = "include"
    }
}
