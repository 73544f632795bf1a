package com.android.studio.ml.bot

import kotlinx.coroutines.CoroutineScope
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
