package util2

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet

fun <T : Any> MutableCollection<T>.addIfNotNull(elm: T?) {
    if (elm != null) add(elm)
}

// Initial capacity for a hash container that should hold expectedSize elements without resizing.
fun expectedCapacity(expectedSize: Int) =
    if (expectedSize < 3) 3 else expectedSize + expectedSize / 3 + 1

/**
 * For example, an expectedSize of 9 gives a capacity of 13, which holds 9 entries under the
 * default 0.75 load factor without rehashing.
 */
internal inline fun <K, V> newHashMapWithExpectedSize(expectedSize: Int): HashMap<K, V> =
    HashMap(expectedCapacity(expectedSize))

internal inline fun <T> newHashSetWithExpectedSize(expectedSize: Int): HashSet<T> =
    HashSet(expectedCapacity(expectedSize))

internal inline fun <T> newLinkedHashSetWithExpectedSize(expectedSize: Int): LinkedHashSet<T> =
    LinkedHashSet(expectedCapacity(expectedSize))

    /**
     * A single element is copied into a new list; otherwise this same list is returned, trimmed,
     * so the caller still shares it.
     */
    fun <T> ArrayList<T>.compactList(): List<T> {
        return when (size) {
            0 -> emptyList()
            1 -> listOf(first())
            else -> apply { trimToSize() }
        }
    }

/**
 * Duplicate elements keep their last index but their first-insertion position.
 */
internal fun <T> Iterable<T>.indexByPosition(): Map<T, Int> {
    val map = LinkedHashMap<T, Int>()
    for ((index, element) in withIndex()) {
        map[element] = index
    }
    return map
}
