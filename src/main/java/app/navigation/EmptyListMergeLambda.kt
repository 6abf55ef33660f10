/*
 * Ignores both input lists and always yields an empty list.
 */
package app.navigation

class EmptyListMergeLambda {
    suspend fun mergeLists(first: List<String>, second: List<String>): List<String> {
        return emptyList()
    }
}
