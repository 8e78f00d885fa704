/*
 * Wraps a session id string; data-class equality lets it key maps and sets.
 */
package app.session

data class PrinoniaId(val value: String)
