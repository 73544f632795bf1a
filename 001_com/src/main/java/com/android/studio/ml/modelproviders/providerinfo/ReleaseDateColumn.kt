/*
 * Shows each model's release date as a locale-formatted medium-style date in UTC, and sorts rows
 * chronologically with missing dates first, using the nullable comparison operator in the
 * companion.
 */
package com.android.studio.ml.modelproviders.providerinfo

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.intellij.util.ui.ColumnInfo
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Comparator
import kotlin.time.Instant
import kotlin.time.toJavaInstant

/**
 * Column representation for the Model Release Date in the "Models" table in the AI Model Providers
 * Settings Panel.
 */
internal class ReleaseDateColumn :
  ColumnInfo<ModelDetails, String>(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.releaseDate.title")) {

  override fun valueOf(item: ModelDetails): String {
    // A missing release date shows as an empty cell.
    val releaseDate = item.releaseDate ?: return ""
    // Formatting in UTC keeps the displayed day the same whatever the machine's time zone.
    return releaseDate.toJavaInstant().atZone(ZoneOffset.UTC).format(OUTPUT_FORMATTER)
  }

  private companion object {
    private val OUTPUT_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

    // Null release dates sort before any known date.
    private operator fun Instant?.compareTo(other: Instant?): Int =
      when {
        this == null && other == null -> 0
        this == null -> -1
        other == null -> 1
        else -> this.compareTo(other)
      }
  }

  /**
   * Compares the raw instants rather than the formatted text, so the order stays chronological in
   * every locale.
   */
  override fun getComparator(): Comparator<ModelDetails>? = Comparator { model1, model2 ->
    model1.releaseDate.compareTo(
      model2.releaseDate
    )
  }
}
