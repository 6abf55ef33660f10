package com.altatix.sourceparser.usage

/** A place in a text: 0-based line, UTF-16 character. */
data class UsagePlace(val line: Int, val character: Int)
