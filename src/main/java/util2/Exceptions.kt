package util2

/**
 * Matches by class name, walking superclasses, so subclasses also count.
 */
fun Throwable.isProcessCanceledException(): Boolean = generateSequence<Class<*>>(javaClass) { it.superclass }
    .any { it.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException" }

// Throws e unchanged; the return type lets callers write `throw rethrowUnchecked(e)`.
fun rethrowUnchecked(e: Throwable): RuntimeException {
    throw e
}
