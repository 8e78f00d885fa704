/*
 * fqName holds this annotation's JVM class name, wrapped as an FqName.
 */
package scope

import kotlin.reflect.jvm.internal.impl.name.FqName

annotation class ExcludedAnnotation {

    companion object {
        val fqName = FqName(ExcludedAnnotation::class.java.name)
    }
}
