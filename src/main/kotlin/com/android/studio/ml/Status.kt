package com.android.studio.ml

/** How a model API call ended. */
enum class Status { OK, UNKNOWN }

/** A model API call that ended with [status]. */
class StatusRuntimeException(val status: Status, message: String? = null) : RuntimeException(message)
