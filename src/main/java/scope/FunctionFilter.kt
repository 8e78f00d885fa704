package scope

import D7.ClassDescriptor
import D7.FunctionDescriptor

internal interface FunctionFilter {
    fun isIncluded(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean

    /**
     * Includes every function regardless of class.
     */
    object AcceptAllFunctions : FunctionFilter {
        override fun isIncluded(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean {
            return true
        }
    }

    /**
     * Keeps a function only when it does not carry ExcludedAnnotation.
     */
    object ExcludeAnnotatedFunctions : FunctionFilter {
        override fun isIncluded(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean =
            !functionDescriptor.annotations.hasAnnotation(ExcludedAnnotation.fqName)
    }
}
