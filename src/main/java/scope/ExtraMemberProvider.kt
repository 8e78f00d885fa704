/*
 * Declares a hook that adds constructors, nested classifiers, functions looked up by name, and
 * nested objects to a class described by Kotlin reflection's internal descriptor model.
 * NoExtraMembers answers every query with an empty list, so it adds nothing and can stand in
 * wherever a provider is required but no extra members exist.
 */
package scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

interface ExtraMemberProvider {
    fun getConstructors(classDescriptor: ClassDescriptor): Collection<FunctionDescriptor>
    fun getNestedClassifiers(classDescriptor: ClassDescriptor): Collection<ClassifierDescriptor>
    fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<FunctionDescriptor>
    fun getNestedObjects(classDescriptor: ClassDescriptor): Collection<ClassDescriptor>

    object NoExtraMembers : ExtraMemberProvider {
        override fun getConstructors(classDescriptor: ClassDescriptor) = emptyList<FunctionDescriptor>()
        override fun getNestedClassifiers(classDescriptor: ClassDescriptor) = emptyList<ClassifierDescriptor>()
        override fun getFunctions(name: Name, classDescriptor: ClassDescriptor) = emptyList<FunctionDescriptor>()
        override fun getNestedObjects(classDescriptor: ClassDescriptor) = emptyList<ClassDescriptor>()
    }
}
