// Stand-in for the Android IDE's usage statistics proto of the render tool
// (com.google.wireless.android.sdk.stats.RenderToolEvent): a render's outcome, why it failed, its timings.
package com.google.wireless.android.sdk.stats

/**
 * Both messages here pass each field by name to StandinBuilder's set; RenderError and ViewMode are
 * plain Kotlin enums, without the getNumber a generated protobuf enum has.
 */
class RenderToolEvent private constructor(fields: Map<String, Any?>) : StandinMessage(fields) {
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

  class Builder internal constructor() : StandinBuilder<Builder, RenderToolEvent>(::RenderToolEvent) {
    fun setIsSuccess(value: Boolean) = set("isSuccess", value)
    fun setIsCompilationRequested(value: Boolean) = set("isCompilationRequested", value)
    fun setIsLayoutScannerRequested(value: Boolean) = set("isLayoutScannerRequested", value)
    fun setShowDecorations(value: Boolean) = set("showDecorations", value)
    fun setCompilationDurationMs(value: Long) = set("compilationDurationMs", value)
    fun setTotalLatencyMs(value: Long) = set("totalLatencyMs", value)
    fun setRenderError(value: RenderError) = set("renderError", value)
    fun setHasPreviousVersion(value: Boolean) = set("hasPreviousVersion", value)
    fun setPixelDeltaPercentage(value: Float) = set("pixelDeltaPercentage", value)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

/** Which view of the render diff viewer the user chose. */
class RenderDiffViewerEvent private constructor(fields: Map<String, Any?>) : StandinMessage(fields) {
  enum class ViewMode { NEW, SPLIT_VIEW, DIFF_VIEW }

  class Builder internal constructor() : StandinBuilder<Builder, RenderDiffViewerEvent>(::RenderDiffViewerEvent) {
    fun setViewMode(value: ViewMode) = set("viewMode", value)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
