package com.android.studio.ml

import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.modelproviders.OpenProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import org.intellij.lang.annotations.Language

/**
 * The handler receives the project, which may be null, together with the clicked URL string.
 */
data class EmptyStateMessage(
  @Language("Markdown") val markdown: String,
  val onUrlClick: (Project?, String) -> Unit,
) {
  companion object {
    const val ANTHROPIC_AUTOCREATE_URL = "provider://anthropic"
    const val OPENAI_AUTOCREATE_URL = "provider://openai"
    const val AISTUDIO_AUTOCREATE_URL = "provider://aistudio"
    const val LOCAL_AUTOCREATE_URL = "provider://local"

    fun handleUrlClick(project: Project?, url: String) {
      when (url) {
        // The Anthropic and OpenAI entries select a remote API schema, while the AI Studio and
        // local entries below select a provider type.
        ANTHROPIC_AUTOCREATE_URL ->
          ModelProviderConfigurable.openSettings(
            project,
            OpenProviderSettings.WithRemoteApiSchema(ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC),
          )
        OPENAI_AUTOCREATE_URL ->
          ModelProviderConfigurable.openSettings(
            project,
            OpenProviderSettings.WithRemoteApiSchema(ProviderData.RemoteProviderData.ApiSchema.OPENAI),
          )
        AISTUDIO_AUTOCREATE_URL ->
          ModelProviderConfigurable.openSettings(
            project,
            OpenProviderSettings.WithProviderType(ProviderType.AI_STUDIO),
          )
        // In unit test mode the fallback branch does nothing, so tests never launch a browser.
        LOCAL_AUTOCREATE_URL ->
          ModelProviderConfigurable.openSettings(
            project,
            OpenProviderSettings.WithProviderType(ProviderType.LOCAL),
          )
        else -> if (!ApplicationManager.getApplication().isUnitTestMode) BrowserUtil.browse(url)
      }
    }
  }
}
