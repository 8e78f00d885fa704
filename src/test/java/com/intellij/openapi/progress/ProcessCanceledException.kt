package com.intellij.openapi.progress

// Stands in for IntelliJ's exception that util2.isProcessCanceledException recognises by name.
open class ProcessCanceledException : RuntimeException()
