/*
 * Holds a template name, its source span and an optional container.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

data class TemplateName(val name: String, val span: Span, val container: String?)
