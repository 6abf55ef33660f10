package com.altatix.navigation

import app.navigation.HierarchyContext
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Session-scoped, opaque handle registry for the navigation tools.
 *
 * Every stored locator is minted as an opaque `h<n>` key that a later call
 * hands back to look the locator up again.
 *
 * LRU-capped and in-memory only.
 */
class HierarchyHandles(
    private val capacity: Int = 4096
) {
    /** What we need to re-hydrate a node by id. */
    sealed interface Locator {
        val folder: Path
        val adapterId: String
        val project: Path
    }

    /** A handle to a resolved hierarchy item. */
    data class Item(
        override val folder: Path,
        override val adapterId: String,
        override val project: Path,
        val item: HierarchyContext
    ) : Locator

    /** A handle to a position in a document. */
    data class Place(
        override val folder: Path,
        override val adapterId: String,
        override val project: Path,
        val uri: String,
        val path: String,
        val line: Int,
        val character: Int
    ) : Locator

    private val mutex = Mutex()

    private var nextId = 0L

    /**
     * LinkedHashMap in access-order mode gives LRU semantics; all access is
     * serialized through the mutex.
     */
    private val cache = LinkedHashMap<String, Locator>(64, 0.75f, true)

    suspend fun store(locator: Locator): String =
        mutex.withLock {
            // Ids only grow, so an evicted key never resolves to a newer locator.
            val id = ++nextId
            val key = "h$id"
            cache[key] = locator
            if (cache.size > capacity) {
                // Access order puts the least recently used key first; one insert overflows by at
                // most one.
                cache.remove(cache.keys.first())
            }
            key
        }

    suspend fun lookup(key: String): Locator? =
        mutex.withLock {
            // Reads reorder an access-ordered map, so they take the lock and keep looked-up
            // handles from eviction.
            cache[key]
        }
}
