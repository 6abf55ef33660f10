package com.altatix.client.response

/** One place of a page; [line] is 1-based. */
data class PythonPagePlaceResponse(
    val label: String,
    val file: String,
    val line: Int,
    val detail: String?,
)
