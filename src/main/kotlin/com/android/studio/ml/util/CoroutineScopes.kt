package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A coroutine scope on the UI thread that is cancelled when [disposable] is disposed. */
fun createCoroutineScope(disposable: Disposable): CoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scope -> Disposer.register(disposable) { scope.cancel() } }
