/*
 * Supplies default branding values. The product name, chat welcome message and completion status
 * prefix are looked up in SmlBundle on each read. The other members return fixed values: not a
 * preview, no sample queries, no banner text and no release channel.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.ApplicationInfo

/**
 * Default [ProductBrandingProvider].
 *
 * Supplies the default product name and messages; everything else comes from the interface defaults.
 */
object DefaultProductBrandingProvider : ProductBrandingProvider {

  override val isPreview = false

  override val productName: String
    get() = SmlBundle.message("sml.aiplugin.product.name.default")

  /**
   * Evaluated on every read, so the message takes the running application's current version name
   * as its argument.
   */
  override val chatWelcomeMessage: String
    get() =
      SmlBundle.message(
        "sml.studiobot.timeline.emptyState.instructions.html",
        ApplicationInfo.getInstance().versionName,
      )

  override fun sampleQueries(responseMode: ResponseMode): List<String> {
    return listOf()
  }

  override val documentationUrl = ""

  override val completionStatusProductPrefix: String
    get() = SmlBundle.message("sml.completion.statusBarWidget.displayName")

  /**
   * Ignores all three arguments and always returns null.
   */
  override fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, supportsTierChip: Boolean): String? {
    return null
  }

  override val releaseChannel: String? = null
}
