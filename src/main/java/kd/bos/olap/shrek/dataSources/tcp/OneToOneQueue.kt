/*
 * Hands messages from the Netty thread (one producer) to the thread that waits for a reply (one
 * consumer). After endPut, take fails instead of waiting for a message that will never come.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.util.concurrent.LinkedBlockingQueue

internal class OneToOneQueue<T : Any> {
    private val queue = LinkedBlockingQueue<Any>()
    private val end = Any()

    fun put(item: T) {
        queue.put(item)
    }

    @Suppress("UNCHECKED_CAST")
    fun take(): T {
        val item = queue.take()
        if (item === end) {
            queue.put(end)
            throw IllegalStateException("the connection is closed.")
        }
        return item as T
    }

    @Suppress("UNCHECKED_CAST")
    fun tryTake(): T? {
        val item = queue.peek()
        if (item == null || item === end) return null
        return queue.poll() as T
    }

    fun endPut() {
        queue.put(end)
    }
}
