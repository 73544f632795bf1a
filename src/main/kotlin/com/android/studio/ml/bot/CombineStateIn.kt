/*
 * Builds StateFlows that combine two or three StateFlows and are shared eagerly in the given
 * scope. Each starts from the transform of the inputs' current values, so it holds a value before
 * the first combine runs.
 */
package com.android.studio.ml.bot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** A state of three states, computed again whenever one of them changes. */
fun <A, B, C, R> combineStateIn(
  coroutineScope: CoroutineScope,
  flow1: StateFlow<A>,
  flow2: StateFlow<B>,
  flow3: StateFlow<C>,
  transform: (A, B, C) -> R,
): StateFlow<R> =
  combine(flow1, flow2, flow3, transform).stateIn(coroutineScope, SharingStarted.Eagerly, transform(flow1.value, flow2.value, flow3.value))
/** [flow1] and [flow2] combined by [transform] into a StateFlow kept in [coroutineScope]; its value is always the combined current values. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
fun <T1, T2, R> combineStateIn(coroutineScope: CoroutineScope, flow1: StateFlow<T1>, flow2: StateFlow<T2>, transform: (T1, T2) -> R): StateFlow<R> {
  // The combined flow still drives collectors, but the wrapper below computes value afresh from
  // the inputs on every read, so a read is current even before the eager collection catches up.
  val combined = combine(flow1, flow2, transform).stateIn(coroutineScope, SharingStarted.Eagerly, transform(flow1.value, flow2.value))
  return object : StateFlow<R> by combined {
    override val value: R
      get() = transform(flow1.value, flow2.value)
  }
}
