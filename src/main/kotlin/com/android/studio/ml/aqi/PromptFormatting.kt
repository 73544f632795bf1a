package com.android.studio.ml.aqi

/** This prompt template without its common indent and outer blank lines, its `%s` slots filled with [args] in order. */
fun String.formatSanitized(vararg args: Any?): String = trimIndent().format(*args)
