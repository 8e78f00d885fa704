package util

import scopes.Scope
import util2.ScopeSet

import java.util.LinkedHashSet

object CollectionUtils {

    fun <T> mergeCollections(
        initial: Collection<T>?,
        new: Collection<T>,
    ): Collection<T>? {
        // No new elements to add
        if (new.isEmpty()) return initial

        // New elements only
        if (initial == null) return new

        // Special case for LinkedHashSet; implements Set, but supports order,
        // directly apply add functionality, without creating an intermediate
        // collection of elements
        if (initial is LinkedHashSet<T>) {
            initial.addAll(new)
            return initial
        }

        return LinkedHashSet(initial).also { set -> set.addAll(new) }
    }

    fun filterScopes(scopes: Iterable<Scope?>): ScopeSet {
        val scopeSet = ScopeSet()
        for (scope in scopes) {
            if (scope != null && scope != Scope.Empty) {
                scopeSet.add(scope)
            }
        }
        return scopeSet
    }
}
