// Stand-in for the IDE's thread context: the coroutine context installed on the thread, empty otherwise.
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private val threadContext = ThreadLocal.withInitial<CoroutineContext> { EmptyCoroutineContext }

fun currentThreadContext(): CoroutineContext = threadContext.get()

fun <T> installThreadContext(context: CoroutineContext, action: () -> T): T {
    threadContext.set(context)
    return try { action() } finally { threadContext.remove() }
}
