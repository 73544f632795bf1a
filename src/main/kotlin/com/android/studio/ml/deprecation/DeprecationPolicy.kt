/*
 * Holds DeprecationStatus, a nested enum that declares no constants.
 */
package com.android.studio.ml.deprecation

/** Whether the plug-in's version is still supported. */
object DeprecationPolicy {
  enum class DeprecationStatus
}
