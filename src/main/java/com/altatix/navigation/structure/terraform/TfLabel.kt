/*
 * Pairs an HCL block label's text with its source span.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

data class TfLabel(val text: String, val span: Span)
