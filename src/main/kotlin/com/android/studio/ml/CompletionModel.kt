package com.android.studio.ml

/** A model that completes code; the model type of the code-completion feature category. */
interface CompletionModel
