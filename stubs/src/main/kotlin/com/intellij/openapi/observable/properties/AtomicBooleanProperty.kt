// Stand-in for the IntelliJ Platform's observable properties (com.intellij.openapi.observable.properties):
// a boolean that tells its listeners when it changes, until their disposable is disposed.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class AtomicBooleanProperty(initial: Boolean) {
  private val value = AtomicBoolean(initial)
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  fun get(): Boolean = value.get()

  fun set(newValue: Boolean) {
    if (value.getAndSet(newValue) != newValue) listeners.forEach { it(newValue) }
  }

  fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
    listeners += listener
    parentDisposable?.let { Disposer.register(it) { listeners -= listener } }
  }
}
