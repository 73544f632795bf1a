// Stand-in for the Android IDE's usage statistics proto of the render tool
// (com.google.wireless.android.sdk.stats.RenderToolEvent): why a render failed.
package com.google.wireless.android.sdk.stats

class RenderToolEvent {
  enum class RenderError {
    UNKNOWN_RENDER_ERROR,
    ERROR_FILE_NOT_FOUND,
    ERROR_MODULE_NOT_FOUND,
    ERROR_COMPONENT_NOT_FOUND,
    ERROR_COMPILATION_FAILED,
    ERROR_RENDER_FAILED,
    ERROR_BLOCKED_BY_AI_EXCLUDE,
    ERROR_UNEXPECTED,
  }
}
