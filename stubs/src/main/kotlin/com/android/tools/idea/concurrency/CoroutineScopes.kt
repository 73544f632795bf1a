// Stand-in for the Android IDE's coroutine helpers (com.android.tools.idea.concurrency): a scope tied to a
// disposable's life, and work on a pooled thread.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope cancelled when this disposable is disposed. */
fun Disposable.createCoroutineScope(extraContext: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(SupervisorJob() + extraContext).also { scope -> Disposer.register(this) { scope.cancel() } }

private val pooledThreads = Executors.newCachedThreadPool { Thread(it, "Pooled thread").apply { isDaemon = true } }

/** Runs [action] on a pooled thread. */
fun executeOnPooledThread(action: () -> Unit): Future<*> = pooledThreads.submit(action)
