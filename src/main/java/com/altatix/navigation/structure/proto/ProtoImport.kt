package com.altatix.navigation.structure.proto

import com.altatix.navigation.structure.Span

/** An `import "path";` entry. */
data class ProtoImport(val path: String, val span: Span)
