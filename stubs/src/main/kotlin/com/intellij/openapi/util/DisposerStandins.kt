// Stand-in for the platform's Disposer.isDisposed (com.intellij.openapi.util): the core jar's Disposer
// is stripped of it, so callers ask the same object tree through this function.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

/** Whether [disposable] was disposed through [Disposer]. */
fun isDisposed(disposable: Disposable): Boolean = Disposer.getTree().isDisposed(disposable)
