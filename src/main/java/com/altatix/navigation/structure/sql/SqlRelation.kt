/*
 * Pairs a relation's target key with an optional alias.
 */
package com.altatix.navigation.structure.sql

data class SqlRelation(
  val target: SqlKey,
  val alias: SqlAlias?,
)
