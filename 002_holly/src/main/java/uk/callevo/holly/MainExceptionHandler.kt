package uk.callevo.holly

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Top-level uncaught-coroutine handler. Caught coroutine crashes log their
 * stack trace to stderr.
 */
class MainExceptionHandler : AbstractCoroutineContextElement(
    CoroutineExceptionHandler,
), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Nothing is rethrown, so the crash stops here and reaches no thread handler.
        exception.printStackTrace()
    }
}
