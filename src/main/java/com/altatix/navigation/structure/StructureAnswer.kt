/*
 * Pairs structure hits with an optional message; withMessage builds an answer carrying no hits.
 */
package com.altatix.navigation.structure

data class StructureAnswer(
    val hits: List<StructureHit>,
    val message: String? = null,
) {
    companion object {
        fun withMessage(message: String): StructureAnswer = StructureAnswer(emptyList(), message)
    }
}
