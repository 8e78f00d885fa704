package util2

import app.http.result.build
import app.http.result.unwrapCancellation
import cache.Failures
import com.intellij.openapi.progress.ProcessCanceledException
import format.Styled
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import scope.ExcludedAnnotation
import scope.ExtraMemberProvider.NoExtraMembers
import scope.FunctionFilter.AcceptAllFunctions
import scope.FunctionFilter.ExcludeAnnotatedFunctions
import scopes.Scope
import text.TextStyle
import util.CollectionUtils.filterScopes
import util.CollectionUtils.mergeCollections
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

class LibraryPiecesTest {
    object A : Scope
    object B : Scope

    class Sample {
        @ExcludedAnnotation fun hidden() {}
        fun shown() {}
    }

    @Test
    fun collectionHelpersMergeFilterSizeCompactAndIndex() {
        val linked = linkedSetOf(1, 2)
        assertSame(linked, mergeCollections(linked, listOf(2, 3)))
        assertEquals(listOf(1, 2, 3), linked.toList())
        assertEquals(listOf(1, 2, 3), mergeCollections(listOf(1, 2), listOf(2, 3))!!.toList())
        val initial = listOf(1)
        assertSame(initial, mergeCollections(initial, emptyList()))
        assertSame(initial, mergeCollections(null, initial))
        assertEquals(listOf(A, B), filterScopes(listOf(A, null, Scope.Empty, B, A)).toList())

        assertEquals(listOf(1, 2), mutableListOf(1).apply { addIfNotNull(null); addIfNotNull(2) })
        assertEquals(listOf(3, 3, 13), listOf(0, 2, 9).map(::expectedCapacity))
        assertEquals(listOf(3, 1), newLinkedHashSetWithExpectedSize<Int>(1).apply { add(3); add(1); add(3) }.toList())

        assertEquals(emptyList<Int>(), arrayListOf<Int>().compactList())
        val one = arrayListOf(1)
        assertNotSame(one, one.compactList())
        val two = arrayListOf(1, 2)
        assertSame(two, two.compactList())
        assertEquals(listOf("a" to 2, "b" to 1), listOf("a", "b", "a").indexByPosition().toList())
    }

    @Test
    fun failureHelpersThrowRecogniseAndUnwrap() {
        val io = IOException("disk")
        assertSame(io, assertThrows(IOException::class.java) { throw rethrowUnchecked(io) })
        assertEquals("should not be called", assertThrows(IllegalStateException::class.java) { Failures.fail() }.message)
        assertTrue(object : ProcessCanceledException() {}.isProcessCanceledException())
        assertFalse(RuntimeException().isProcessCanceledException())

        val nested = CancellationException().apply { initCause(CancellationException().apply { initCause(io) }) }
        assertSame(io, nested.unwrapCancellation())
        val bare = CancellationException()
        assertSame(bare, bare.unwrapCancellation())
    }

    @Test
    fun scopeFiltersStyleAndRequestBuilderDoWhatTheySay() {
        fun descriptor(name: String) = Sample::class.declaredMemberFunctions.single { it.name == name }
            .let { it.javaClass.getMethod("getDescriptor").invoke(it) as FunctionDescriptor }
        val sample = descriptor("shown").containingDeclaration as ClassDescriptor
        assertFalse(ExcludeAnnotatedFunctions.isIncluded(sample, descriptor("hidden")))
        assertTrue(ExcludeAnnotatedFunctions.isIncluded(sample, descriptor("shown")))
        assertTrue(AcceptAllFunctions.isIncluded(sample, descriptor("hidden")))
        assertTrue(NoExtraMembers.getFunctions(Name.identifier("shown"), sample).isEmpty() && NoExtraMembers.getConstructors(sample).isEmpty())

        val style = TextStyle()
        assertSame(style, object : Styled { override fun formatter() = style }.toTextStyle())
        assertSame(TextStyle.DEFAULT, object : Styled { override fun formatter() = "plain" }.toTextStyle())

        val request = build { url("http://127.0.0.1/presigned-urls?fileNo=2"); method = HttpMethod.Post; header("Authorization", "Bearer t") }
        assertEquals("http://127.0.0.1/presigned-urls?fileNo=2", request.url.toString())
        assertEquals(HttpMethod.Post, request.method)
        assertEquals("Bearer t", request.headers["Authorization"])
    }
}
