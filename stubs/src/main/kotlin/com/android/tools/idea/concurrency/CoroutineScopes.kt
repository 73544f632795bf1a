// Stand-in for the Android IDE's coroutine helpers (com.android.tools.idea.concurrency): a scope tied to a
// disposable's life.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope cancelled when this disposable is disposed. */
fun Disposable.createCoroutineScope(extraContext: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(SupervisorJob() + extraContext).also { scope -> Disposer.register(this) { scope.cancel() } }
