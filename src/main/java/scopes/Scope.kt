/*
 * Marker interface; Empty is a shared singleton scope with no members.
 */
package scopes

interface Scope {

    object Empty : Scope
}
