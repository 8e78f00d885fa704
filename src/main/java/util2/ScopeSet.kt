/*
 * A Scope set that keeps insertion order and drops duplicates.
 */
package util2

import scopes.Scope

import java.util.LinkedHashSet

class ScopeSet : LinkedHashSet<Scope>()
