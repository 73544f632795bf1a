package com.android.studio.ml.metrics

/** The user's last editing action before a completion request. */
enum class ActionType { UNKNOWN_ACTION }
