/*
 * Provides fail, which always throws IllegalStateException with the given message and is typed
 * Nothing.
 */
package cache

import java.util.concurrent.ConcurrentHashMap

internal object Failures {
    private val cache = ConcurrentHashMap<Any?, Any?>()

    fun fail(message: String = "should not be called"): Nothing {
        error(message)
    }
}
