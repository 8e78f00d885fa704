package scope

import D7.ClassDescriptor
import D7.ClassifierDescriptor
import D7.FunctionDescriptor
import c8.Name

/**
 * Supplies extra constructors, nested classifiers, functions and nested objects for a given class
 * descriptor.
 */
interface ExtraMemberProvider {
    fun getConstructors(classDescriptor: ClassDescriptor): Collection<FunctionDescriptor>
    fun getNestedClassifiers(classDescriptor: ClassDescriptor): Collection<ClassifierDescriptor>
    fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<FunctionDescriptor>
    fun getNestedObjects(classDescriptor: ClassDescriptor): Collection<ClassDescriptor>

    /**
     * Default provider: every query returns an empty list, so no members are added.
     */
    object NoExtraMembers : ExtraMemberProvider {
        override fun getConstructors(classDescriptor: ClassDescriptor) = emptyList<FunctionDescriptor>()
        override fun getNestedClassifiers(classDescriptor: ClassDescriptor) = emptyList<ClassifierDescriptor>()
        override fun getFunctions(name: Name, classDescriptor: ClassDescriptor) = emptyList<FunctionDescriptor>()
        override fun getNestedObjects(classDescriptor: ClassDescriptor) = emptyList<ClassDescriptor>()
    }
}
