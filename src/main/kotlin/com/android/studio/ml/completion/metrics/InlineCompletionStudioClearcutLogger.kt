package com.android.studio.ml.completion.metrics

import com.android.studio.ml.SmlCodeCompletionEventListenerAdapter

/** Collects inline completion events into the usage statistics. */
interface InlineCompletionStudioClearcutLogger : SmlCodeCompletionEventListenerAdapter
