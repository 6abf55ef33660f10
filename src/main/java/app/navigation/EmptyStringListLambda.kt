/*
 * Supplies a suspend lambda whose result is always an empty string list.
 */
package app.navigation

private class EmptyStringListLambda : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = emptyList()
}
