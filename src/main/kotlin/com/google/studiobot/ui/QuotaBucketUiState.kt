/*
 * Turns a model's remaining quota fraction into the status and texts of the chat's quota display.
 */
package com.google.studiobot.ui

import com.android.studio.ml.SmlBundle
import com.google.studiobot.datamodel.models.ModelQuotaState
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt

/** A model's quota as the chat shows it: how much is used, when it resets, and whether it is near its end or spent. */
data class QuotaBucketUiState(val modelName: String, val status: QuotaStatus, val usedText: String, val resetText: String) {
  /**
   * toQuotaUiState yields only NORMAL, WARNING or ERROR.
   */
  enum class QuotaStatus { DEFAULT, NORMAL, WARNING, ERROR }

  companion object {
    /** At or below this fraction left, the quota is near its end. */
    private const val WARNING_FRACTION = 0.25

    /**
     * A fraction of 0.2 gives WARNING and 80% used. A fraction of 0 or below gives ERROR, and
     * anything above 0.25 gives NORMAL.
     */
    fun toQuotaUiState(quotaState: ModelQuotaState, modelName: String): QuotaBucketUiState {
      val remaining = quotaState.remainingFraction
      val status =
        when {
          remaining <= 0.0 -> QuotaStatus.ERROR
          remaining <= WARNING_FRACTION -> QuotaStatus.WARNING
          else -> QuotaStatus.NORMAL
        }
      // The clamp keeps the used figure between 0 and 100: a fraction of -0.1 shows 100, and 1.2
      // shows 0.
      val used = ((1 - remaining.coerceIn(0.0, 1.0)) * 100).roundToInt()
      // Without a reset time the reset text is empty. Otherwise it is a short localized date and
      // time in the system time zone.
      val reset = quotaState.resetTime?.let {
        SmlBundle.message("sml.studiobot.timeline.quota.resets", DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(it))
      }
      return QuotaBucketUiState(modelName, status, SmlBundle.message("sml.studiobot.timeline.quota.used", used), reset.orEmpty())
    }
  }
}
