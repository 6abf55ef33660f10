package com.altatix.navigation

/** One symbol's call sites. */
data class IndexCallers(
    val name: String,
    val sites: List<Pair<String, Int>>,
)
