/*
 * Unit tests for DecisionContinuation, the cancel handler wrapper, the state classes and the
 * dispatcher defaults. DecisionContinuation is exercised in both orders. When awaitResult runs
 * first, it returns COROUTINE_SUSPENDED and a later resume hands the result to the delegate. When
 * resumeWith runs first, awaitResult returns the value or throws the failure, and the delegate is
 * left untouched.
 */
package coroutines.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class CoroutinesTest {

    /** The continuation that a suspended DecisionContinuation hands its result on to. */
    private class Delegate : Continuation<Any?> {
        /**
         * Results are kept in arrival order, so the failure check reads the last one.
         */
        val results = mutableListOf<Result<Any?>>()
        override val context: CoroutineContext get() = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {
            results += result
        }
    }

    /**
     * A single shared exception, so that assertSame can prove the very same instance is passed
     * through.
     */
    private val failure = IllegalArgumentException("boom")

    @Test
    fun suspendFirstHandsResultToDelegate() {
        val delegate = Delegate()
        val value = DecisionContinuation(delegate, EmptyCoroutineContext)
        assertSame(COROUTINE_SUSPENDED, value.awaitResult())
        value.resumeWith(Result.success("done"))
        assertEquals(listOf(Result.success<Any?>("done")), delegate.results)
        // Once the result has been handed on, another awaitResult throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { value.awaitResult() }

        val failed = DecisionContinuation(delegate, EmptyCoroutineContext)
        failed.awaitResult()
        failed.resumeWith(Result.failure<Any?>(failure))
        assertSame(failure, delegate.results.last().exceptionOrNull())
    }

    @Test
    fun resumeFirstIsReturnedByAwaitResult() {
        val delegate = Delegate()
        val value = DecisionContinuation(delegate, EmptyCoroutineContext)
        value.resumeWith(Result.success("done"))
        assertEquals("done", value.awaitResult())
        assertThrows(IllegalStateException::class.java) { value.resumeWith(Result.success("again")) }

        val state = EmptyState(true)
        val held = DecisionContinuation(delegate, EmptyCoroutineContext)
        // A StateHolder result is unwrapped: awaitResult returns the state it holds, not the
        // holder.
        held.resumeWith(Result.success(StateHolder(state)))
        assertSame(state, held.awaitResult())

        val failed = DecisionContinuation(delegate, EmptyCoroutineContext)
        failed.resumeWith(Result.failure<Any?>(failure))
        assertSame(failure, assertThrows(IllegalArgumentException::class.java) { failed.awaitResult() })
        // None of the resume-first continuations reached the delegate, the failed one included.
        assertEquals(0, delegate.results.size)
    }

    @Test
    fun cancelHandlerCallsHandlerAndNamesItself() {
        var cause: Throwable? = null
        val handler: (Throwable?) -> Unit = { cause = it }
        val onCancel = InvokeOnCancelHandler(handler)
        assertSame(Unit, onCancel.invoke(failure))
        assertSame(failure, cause)
        // The expected text is the handler's simple class name followed by the hex identity hash
        // of the wrapper, not of the handler.
        assertEquals("InvokeOnCancel[${handler.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(onCancel))}]",
            onCancel.toString())
    }

    @Test
    fun statesAndDispatcherDefaults() {
        assertEquals("Empty{Active}", EmptyState(true).toString())
        assertEquals("Empty{New}", EmptyState(false).toString())
        assertNull(EmptyState(true).list)
        val list = ListNode()
        assertSame(list, InactiveState(list).list)
        assertEquals(false, InactiveState(list).isActive)

        // The dispatcher defaults must be the exact static instances d.d and c_2.c, not equal
        // copies.
        assertEquals(0, MainDelayConfig.immediateConfigured)
        assertSame(kotlinx.coroutines.scheduling.d.d, DispatcherDefaults.defaultDispatcher)
        assertSame(kotlinx.coroutines.scheduling.c_2.c, DispatcherDefaults.fallbackDispatcher)
    }
}
