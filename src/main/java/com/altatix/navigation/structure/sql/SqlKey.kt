package com.altatix.navigation.structure.sql

data class SqlKey(
  val schema: String?,
  val name: String,
) {
  /**
   * A null schema on either side acts as a wildcard, so public.users matches users; names must be
   * equal.
   */
  fun matches(other: SqlKey): Boolean {
    if (name != other.name) {
      return false
    }
    return schema == null || other.schema == null || schema == other.schema
  }

  // 2 = same name and schema, 1 = same name with a schema missing on either side, 0 = no match
  fun matchScore(other: SqlKey): Int {
    if (name != other.name) {
      return 0
    }
    return when {
      schema != null && other.schema != null && schema == other.schema -> 2
      schema == null || other.schema == null -> 1
      else -> 0
    }
  }

  /**
   * Schema public with name users shows as public.users; with no schema, just users.
   */
  fun display(): String = schema?.let { "$it.$name" } ?: name

  companion object {
    // Trims, strips one pair of "", `` or [] quotes and lowercases the identifier.
    fun normalizeIdentifier(value: String): String {
      val trimmed = value.trim()
      val unquoted = when {
        // Needs two or more characters, so a lone quote stays as is; "Users" becomes users.
        trimmed.length >= 2 && trimmed.first() == '"' && trimmed.last() == '"' -> trimmed.substring(1, trimmed.length - 1)
        trimmed.length >= 2 && trimmed.first() == '`' && trimmed.last() == '`' -> trimmed.substring(1, trimmed.length - 1)
        trimmed.length >= 2 && trimmed.first() == '[' && trimmed.last() == ']' -> trimmed.substring(1, trimmed.length - 1)
        else -> trimmed
      }
      return unquoted.lowercase()
    }
  }
}
