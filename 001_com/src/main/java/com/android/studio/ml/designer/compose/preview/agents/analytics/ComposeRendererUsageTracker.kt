/*
 * Sends render-tool analytics events to UsageTracker, but only when an application exists and is
 * not in unit-test mode, or when a test sets the override flag. logEvent passes the render
 * outcome, timings and optional fields to createAndroidStudioEvent, which packs them into a
 * RenderToolEvent inside an AndroidStudioEvent builder. logDiffViewerInteraction logs a
 * diff-viewer view mode under the same event kind. Both methods check the same gate before
 * building anything.
 */
package com.android.studio.ml.designer.compose.preview.agents.analytics

import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.RenderDiffViewerEvent
import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.annotations.TestOnly

/**
 * Utility class to log an analytics event that reports the usage of a render.
 */
object ComposeRendererUsageTracker {

  /**
   * Lets tests skip the unit-test-mode gate in both logging methods so that events actually reach
   * UsageTracker.
   */
  @TestOnly
  var forceEnableForUnitTests = false

  fun logEvent(
    isSuccess: Boolean,
    renderError: RenderToolEvent.RenderError? = null,
    shouldCompileFile: Boolean = false,
    useLayoutScanner: Boolean = false,
    showDecorations: Boolean = false,
    compilationDurationMs: Long = 0,
    totalLatencyMs: Long = 0,
    hasPreviousVersion: Boolean? = null,
    pixelDeltaPercentage: Float? = null
  ) {
    // The `!= false` treats a null application as unit-test mode, so nothing is logged without an
    // application unless the override is set.
    if (!forceEnableForUnitTests && (ApplicationManager.getApplication()?.isUnitTestMode != false)) {
      return
    }

    val event = createAndroidStudioEvent(
      isSuccess,
      renderError,
      shouldCompileFile,
      useLayoutScanner,
      showDecorations,
      compilationDurationMs,
      totalLatencyMs,
      hasPreviousVersion,
      pixelDeltaPercentage
    )
    // The event goes to UsageTracker.log as an unbuilt AndroidStudioEvent.Builder.
    UsageTracker.log(event)
  }

  fun logDiffViewerInteraction(viewMode: RenderDiffViewerEvent.ViewMode) {
    if (!forceEnableForUnitTests && (ApplicationManager.getApplication()?.isUnitTestMode != false)) {
      return
    }
    val diffEvent = RenderDiffViewerEvent.newBuilder().setViewMode(viewMode).build()
    // Reuses the RENDER_TOOL_EVENT kind but carries a diff-viewer payload instead of a
    // RenderToolEvent.
    val event = AndroidStudioEvent.newBuilder()
      .setKind(AndroidStudioEvent.EventKind.RENDER_TOOL_EVENT)
      .setRenderDiffViewerEvent(diffEvent)
    UsageTracker.log(event)
  }

  private fun createAndroidStudioEvent(
    isSuccess: Boolean,
    renderError: RenderToolEvent.RenderError? = null,
    shouldCompileFile: Boolean = false,
    useLayoutScanner: Boolean = false,
    showDecorations: Boolean = false,
    compilationDurationMs: Long = 0,
    totalLatencyMs: Long = 0,
    hasPreviousVersion: Boolean? = null,
    pixelDeltaPercentage: Float? = null
  ): AndroidStudioEvent.Builder {

    val renderToolEvent =
      RenderToolEvent.newBuilder()
        .setIsSuccess(isSuccess)
        .setIsCompilationRequested(shouldCompileFile)
        .setIsLayoutScannerRequested(useLayoutScanner)
        .setShowDecorations(showDecorations)
        .setCompilationDurationMs(compilationDurationMs)
        .setTotalLatencyMs(totalLatencyMs)

    // Optional fields are set only when non-null, so a missing value stays unset in the proto. For
    // example, a null hasPreviousVersion differs from an explicit false.
    if (renderError != null) {
      renderToolEvent.setRenderError(renderError)
    }

    if (hasPreviousVersion != null) {
      renderToolEvent.setHasPreviousVersion(hasPreviousVersion)
    }

    if (pixelDeltaPercentage != null) {
      renderToolEvent.setPixelDeltaPercentage(pixelDeltaPercentage)
    }

    return AndroidStudioEvent.newBuilder()
      .setKind(
        AndroidStudioEvent.EventKind.RENDER_TOOL_EVENT)
      .setRenderToolEvent(renderToolEvent)
  }
}
