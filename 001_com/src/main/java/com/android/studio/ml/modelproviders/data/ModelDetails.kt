package com.android.studio.ml.modelproviders.data

import com.intellij.util.xmlb.annotations.OptionTag
import kotlin.time.Instant

/**
 * The Model Details data.
 *
 * @property name Formal name of the Model. For example, `models/gemini-1.5-flash-001-tuning`.
 * @property identifier The sharable identifier of the Model. For example,
 *   `gemini-1.5-flash-001-tuning`.
 * @property enabled Indicate whether the model will be used or not.
 * @property supportedGenerationMethods List of "actions" the models can be used for.
 * @property inputTokenLimit Maximal number of input tokens allowed for this model.
 * @property outputTokenLimit Maximal number of output tokens allowed for this model.
 * @property releaseDate The time when the model was released.
 * @property description Public description.
 */
data class ModelDetails(
  var name: String = "",
  var identifier: String = "",
  var enabled: Boolean = true,
  val supportedGenerationMethods: List<String> = emptyList(),
  var inputTokenLimit: Int = -1,
  var outputTokenLimit: Int = -1,
  @get:OptionTag(converter = InstantConverter::class)
  var releaseDate: Instant? = null,
  var description: String = "",
) {
  /** Creates a copy with the same values. */
  fun copy(): ModelDetails =
    ModelDetails(
      name,
      identifier,
      enabled,
      supportedGenerationMethods,
      inputTokenLimit,
      outputTokenLimit,
      releaseDate,
      description,
    )
}
