// Stand-in for the platform's coroutine flow helper: a StateFlow mapped into another, kept in a scope;
// its value is always the mapped value of the source's.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
fun <T, R> StateFlow<T>.mapStateIn(scope: CoroutineScope, started: SharingStarted = SharingStarted.Eagerly, transform: (T) -> R): StateFlow<R> {
  val source = this
  val mapped = map(transform).stateIn(scope, started, transform(value))
  return object : StateFlow<R> by mapped {
    override val value: R
      get() = transform(source.value)
  }
}
