package com.android.studio.ml.backends.local.ollama

import com.google.gson.Gson

/** Reads Ollama's JSON answers. */
internal val gson = Gson()
