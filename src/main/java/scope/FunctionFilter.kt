/*
 * Decides, for a class and one of its function descriptors, whether the function is kept.
 * AcceptAllFunctions keeps every function, and ExcludeAnnotatedFunctions drops those annotated
 * with ExcludedAnnotation.fqName. Neither object uses the class argument.
 */
package scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor

internal interface FunctionFilter {
    fun isIncluded(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean

    object AcceptAllFunctions : FunctionFilter {
        override fun isIncluded(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean {
            return true
        }
    }

    object ExcludeAnnotatedFunctions : FunctionFilter {
        override fun isIncluded(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean =
            !functionDescriptor.annotations.hasAnnotation(ExcludedAnnotation.fqName)
    }
}
