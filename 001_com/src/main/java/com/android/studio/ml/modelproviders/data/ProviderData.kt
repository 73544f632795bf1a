/*
 * Holds the stored settings for three kinds of model provider as a sealed hierarchy, and each case
 * can build a copy of itself. Remote settings save their schema by its id through a custom
 * converter. The API key holder is kept out of XML serialization and tracks its own modified and
 * apply state.
 */
package com.android.studio.ml.modelproviders.data

import com.android.studio.ml.SmlBundle
import com.intellij.util.xmlb.Converter
import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Transient

sealed class ProviderData {

  data class RemoteProviderData(
    var url: String = "",
    @Deprecated("Use apiKeyHolder instead")
    var apiKey: String = "",
    var apiKeyHeader: String = "",
    @OptionTag(converter = ApiSchemaConverter::class)
    var schema: ApiSchema? = null,
  ) : ProviderData(), ProviderSettings {
    /**
     * Declared outside the constructor, so data-class equality and the generated copy ignore it,
     * and copy() below must carry it over by hand.
     */
    @get:Transient
    var apiKeyHolder: ApiKeyHolder = ApiKeyHolder.empty()

    /**
     * Assigns a copy of the holder, not the same holder instance.
     */
    override fun copy() = RemoteProviderData(this.url, this.apiKey, this.apiKeyHeader, this.schema)
      .also { it.apiKeyHolder = apiKeyHolder.copy() }

    /**
     * Only the key holder is checked; edits to url, header or schema are not reported here.
     */
    override fun isModified() = apiKeyHolder.isModified()

    override fun apply() = apiKeyHolder.apply()

    enum class ApiSchema(
      val id: String,
      private val displayNameKey: String,
      val descriptionKey: String,
      val defaultUrl: String
    ) {
      OPENAI(
        "openai",
        "sml.studiobot.settings.modelProviders.remote.schema.openai",
        "sml.studiobot.settings.modelProviders.remote.schema.description.openai",
        "https://api.openai.com/v1"
      ),
      ANTHROPIC(
        "anthropic",
        "sml.studiobot.settings.modelProviders.remote.schema.anthropic",
        "sml.studiobot.settings.modelProviders.remote.schema.description.anthropic",
        "https://api.anthropic.com"
      ),
      ;

      // Looked up in the bundle on each access; toString returns this text.
      val displayName: String
        get() = SmlBundle.message(displayNameKey)

      val description: String
        get() = SmlBundle.message(descriptionKey)

      override fun toString() = displayName
    }

    class ApiSchemaConverter : Converter<ApiSchema>() {
      override fun toString(value: ApiSchema): String = value.id
      /**
       * Matching ignores case, so "OpenAI" gives OPENAI; an unknown id gives null.
       */
      override fun fromString(value: String): ApiSchema? = ApiSchema.entries.firstOrNull { it.id.equals(value, ignoreCase = true) }
    }
  }

  data class LocalProviderData(
    var port: String = ""
  ) : ProviderData(), ProviderSettings {
    override fun copy() = LocalProviderData(this.port)
  }

  data class GemmaProviderData(
    var storageLocation: String = "",
    var inactivityTimeoutMinutes: Int = 0,
    var contextLength: Int = 0,
    var parallelRequestProcessing: Boolean = false,
    var showDownloadAction: Boolean = true,
    var specDraftNMax: Int = 2,
  ) : ProviderData(), ProviderSettings {
    override fun copy() = GemmaProviderData(
      this.storageLocation,
      this.inactivityTimeoutMinutes,
      this.contextLength,
      this.parallelRequestProcessing,
      this.showDownloadAction,
      this.specDraftNMax,
    )
  }
}
