package com.android.studio.ml.backends.baicode.admincontrols

import com.android.studio.ml.GeminiUserInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the upstream flow to enterprise user info by collecting it through a wrapping collector
 * that forwards to the downstream collector.
 */
class InitializeInlinedMap(private val upstream: Flow<GeminiUserInfo>) :
  Flow<GeminiUserInfo.Enterprise> {
  override suspend fun collect(collector: FlowCollector<GeminiUserInfo.Enterprise>) {
    // Each upstream value goes through the wrapping collector, and collection suspends until the
    // upstream flow completes.
    upstream.collect(InitializeInlinedMapCollector(collector))
  }
}
