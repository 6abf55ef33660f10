package com.altatix.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.job

/**
 * A cache bounded by [policy]: entries expire [MemoryPolicy.ttl] after they were loaded, and the
 * least recently used go first once there are more than [MemoryPolicy.maxCount] of them or their
 * [sizeOf] sum passes [MemoryPolicy.maxBytes]. A value larger than maxBytes alone is returned but
 * not kept. Loads run in [scope], one per key at a time: callers asking for a key being loaded
 * wait for that load. [clock] gives the time in milliseconds (the system clock when null).
 */
class ExpiringCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    clock: (() -> Long)? = null,
    private val sizeOf: (V) -> Long,
) {
    private class Entry<V>(val value: V, val bytes: Long, val expiresAt: Long)

    private val now: () -> Long = clock ?: System::currentTimeMillis
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val loading = HashMap<K, Deferred<V>>()
    private var bytes = 0L

    suspend fun getOrLoad(key: K, load: suspend () -> V): V {
        val pending = synchronized(this) {
            val entry = entries[key]
            if (entry != null && entry.expiresAt > now()) return entry.value
            if (entry != null) drop(key)
            loading.getOrPut(key) {
                // Started by the first await, so it cannot end before it is in [loading].
                scope.async(start = CoroutineStart.LAZY) {
                    val value = load()
                    store(key, value, coroutineContext.job)
                    value
                }.also { deferred ->
                    deferred.invokeOnCompletion { synchronized(this) { if (loading[key] === deferred) loading.remove(key) } }
                }
            }
        }
        return pending.await()
    }

    /** Keeps [value] unless its load was dropped meanwhile (by [clear] or [removeIf]). */
    private fun store(key: K, value: V, load: Any) = synchronized(this) {
        if (loading[key] !== load) return
        drop(key)
        val size = sizeOf(value)
        if (size > policy.maxBytes) return
        val time = now()
        entries.entries.removeIf { (_, entry) -> (entry.expiresAt <= time).also { if (it) bytes -= entry.bytes } }
        entries[key] = Entry(value, size, time + policy.ttl.toMillis())
        bytes += size
        val oldestFirst = entries.values.iterator()
        while ((entries.size > policy.maxCount || bytes > policy.maxBytes) && oldestFirst.hasNext()) {
            bytes -= oldestFirst.next().bytes
            oldestFirst.remove()
        }
    }

    private fun drop(key: K) {
        entries.remove(key)?.let { bytes -= it.bytes }
    }

    fun clear() = removeIf { true }

    /** Removes the entries, and forgets the loads, whose key [predicate] holds for. */
    fun removeIf(predicate: (K) -> Boolean): Unit = synchronized(this) {
        entries.keys.filter(predicate).forEach(::drop)
        loading.keys.removeIf(predicate)
    }
}
