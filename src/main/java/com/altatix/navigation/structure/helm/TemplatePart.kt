package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

/** One segment of a dotted field chain: `.Values.global.region` is `Values`, `global`, `region`. */
data class TemplatePart(val text: String, val span: Span)
