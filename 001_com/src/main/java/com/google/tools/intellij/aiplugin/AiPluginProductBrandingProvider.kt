/*
 * Supplies the plugin's user-facing text, icons, links and cards to the shared chat and editor UI
 * by implementing ProductBrandingProvider. Most members are getters that look up a message in
 * SmlIjBundle or SmlBundle on every access, so nothing is cached and the text follows the bundle.
 * A few members depend on live state: sample queries check the active completion model provider,
 * while the tier banner and release channel read UserTierService's current state. The announcement
 * card combines a feature flag, the available models, persisted dismiss flags and the user's tier.
 * Its dismiss callback writes back into AiPluginSettingsProvider, so later reads of the card
 * return null.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ActiveCompletionModelProvider
import com.android.studio.ml.AnnouncementCardInformation
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.CompletionModelProvider
import com.android.studio.ml.EmptyStateMessage
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TipsCardInformation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.tools.intellij.aiplugin.action.ActionIcons
import com.google.tools.intellij.aiplugin.action.StatusBarIcons
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.KeymapUtil
import icons.SmlIcons
import icons.SmlIconsCompose
import javax.swing.Icon

class AiPluginProductBrandingProvider : ProductBrandingProvider {
  /**
   * Fixed to false, so this provider never presents itself as a preview build.
   */
  override val isPreview: Boolean get() = false

  override val productName: String get() = SmlIjBundle.message("aiplugin.product.name")

  override val toolWindowTitle: String get() = SmlBundle.message("sml.aiplugin.toolwindow.name.gemini")

  override val toolWindowIcon: Icon get() = SmlIcons.BotToolWindow

  override val chatWelcomeMessage: String get() = getChatWelcomeMessage()


  override val chatWelcomeInformation: ChatWelcomeInformation?
    get() {
      return getChatWelcomeInformation()
    }

  override fun getAgentModePreviewBanner(): String =
    SmlIjBundle.message("aiplugin.timeline.agentModePreviewBanner.learnMore")


  /**
   * The let runs even when currentOrNull() returns null, so a missing provider gives a null state
   * and the full count of 4. Only a MissingRequirements state drops the count to 0, and then
   * (1..0) maps to an empty Chat list.
   */
  override fun sampleQueries(responseMode: ResponseMode): List<String> = ActiveCompletionModelProvider.getInstance().currentOrNull()?.state.let { providerState ->
    // No sample queries while the model provider is missing requirements
    val sampleQueriesCount = if (providerState is CompletionModelProvider.State.MissingRequirements) 0 else 4

    when (responseMode) {
      ResponseMode.Chat -> {
        (1..sampleQueriesCount).map {
          // The key is built from the range index, so the bundle must define sampleQuery1 through
          // sampleQuery4 for the four-query case.
          SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery$it")
        }
      }

      // Agent mode ignores sampleQueriesCount and always returns these two queries, even when
      // requirements are missing.
      ResponseMode.Agent -> {
        listOf(
          SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery1"),
          SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery2")
        )
      }
    }
  }

  /**
   * The longer hint, which mentions folder context attachment, is shown only when the caller
   * reports that attachment is enabled.
   */
  override fun queryBoxHint(contextAttachmentEnabled: Boolean): String {
    return if (contextAttachmentEnabled) {
      SmlBundle.message("sml.studiobot.timeline.query.emptyText.withFolderContextAttachmentHint")
    }
    else {
      SmlBundle.message("sml.studiobot.timeline.query.emptyText")
    }
  }

  override fun defaultRunningQueryStateMessage(): String = SmlBundle.message("sml.studiobot.timeline.queryState.isRunning")

  override val documentationUrl: String
    get() = "https://developers.google.com/gemini-code-assist/ui/docs"

  override val releaseNotesUrl: String
    get() = SmlIjBundle.message("aiplugin.release.notes.link")

  override val completionStatusProductPrefix: String
    get() = SmlIjBundle.message("aiplugin.completion.status.bar.prefix")

  override val experimentalNoticeHtml: String
    get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.html")

  override val experimentalNoticeMarkdown: String get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.markdown")

  override val signInText: String get() = SmlIjBundle.message("aiplugin.onboarding.auth.cta.login")

  /**
   * All three parameters are ignored. The banner text is the current tier's name only while the
   * tier state is Ready, and null in any other state.
   */
  override fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, supportsTierChip: Boolean): String? {
    val state = UserTierService.getInstance().currentState.value as? UserTierService.State.Ready
    return state?.currentUserTier?.name
  }

  /**
   * Always null, regardless of userInfo.
   */
  override fun emptyStateMessage(userInfo: GeminiUserInfo?): EmptyStateMessage? {
    return null
  }

  override val releaseChannel: String?
    get() {
      // Null unless the tier state is Ready and that state carries a release channel.
      val state = UserTierService.getInstance().currentState.value as? UserTierService.State.Ready
      return state?.releaseChannel?.name
    }

  override val responseStoppedText: String
    get() = SmlBundle.message("sml.studiobot.timeline.error.userCancel.text")

  override val askText: String get() = SmlBundle.message("sml.studiobot.ask.gemini.text")

  override val askDescription: String get() = SmlBundle.message("sml.studiobot.ask.gemini.description")

  override val tipsCardInformation: TipsCardInformation? get() {
    // Looks up the shortcut currently bound to the aiplugin.custom.transform action and passes it
    // as the first argument of the tips markdown message.
    val keymapShortcut = KeymapUtil.getShortcutText("aiplugin.custom.transform")
    // The next-edit sentence is appended only when shouldShowNextEditTip() returns true; otherwise
    // the base tips text stands alone.
    val nextEditString = if (shouldShowNextEditTip()) {
      SmlIjBundle.message("aiplugin.timeline.tipsCard.next.edit")
    }
    else {
      ""
    }
    return TipsCardInformation(text = SmlIjBundle.message("aiplugin.timeline.tipsCard.markdown", keymapShortcut) + nextEditString)
  }

  private fun isGemini31Available(): Boolean {
    // True if any model's config id contains the substring. A null id counts as no match, and an
    // empty model list gives false.
    return ModelApiProvider.getModels().any { it.config.id?.contains("gemini-3.1-pro") ?: false }
  }

  /**
   * Checks run in a fixed order, and each one returns null to hide the card: feature flag,
   * dismissal of the variant that would be shown, tier state Ready, then the standard-tier channel
   * gate.
   */
  override val announcementCardInformation: AnnouncementCardInformation? get() {
    val flagsService = ApplicationManager.getApplication().service<FeatureFlagsService>()

    if (!flagsService.isChatGemini3AnnouncementEnabled()) {
      return null
    }

    // Computed once and captured by the dismiss lambda below. Dismissing therefore sets the flag
    // for the variant that was actually shown, even if the model list changes later.
    val gemini31Available = isGemini31Available()
    val settings = AiPluginSettingsProvider.getInstance()
    // Only the flag for the chosen variant matters. Example: the newer model is available and only
    // gemini3AnnouncementDismissed is true, so the card for the newer model still appears.
    if (gemini31Available) {
      if (settings.gemini31AnnouncementDismissed) {
        return null
      }
    } else if (settings.gemini3AnnouncementDismissed) {
      return null
    }

    val state = UserTierService.getInstance().currentState.value as? UserTierService.State.Ready
      ?: return null

    // Standard tier only sees the announcement on the experimental release channel
    val isStandardTier = state.currentUserTier.id == "standard-tier"
    // A null channel compares unequal, so it counts as not experimental. A standard-tier user with
    // no channel therefore gets no card.
    val isExperimental = state.releaseChannel?.type == "EXPERIMENTAL"

    if (isStandardTier && !isExperimental) {
      return null
    }

    // Positional arguments are title, markdown body, logo, a link handler that opens the clicked
    // target in the browser, and the dismiss callback. Title and body are both chosen by the same
    // gemini31Available value, so they always belong to the same variant.
    return AnnouncementCardInformation(if (gemini31Available) SmlIjBundle.message("aiplugin.announcement.gemini31.title")
                                       else SmlIjBundle.message("aiplugin.announcement.gemini3.title"),
                                       if (gemini31Available) SmlIjBundle.message("aiplugin.announcement.gemini31.markdown")
                                       else SmlIjBundle.message("aiplugin.announcement.gemini3.markdown"),
                                       SmlIconsCompose.logo,
                                       { BrowserUtil.browse(it) },
                                       {
                                         // Persists the dismissal through the settings instance
                                         // captured above, so the matching check near the top
                                         // returns null on the next read.
                                         if (gemini31Available) {
                                           settings.gemini31AnnouncementDismissed = true
                                         } else {
                                           settings.gemini3AnnouncementDismissed = true
                                         }
                                       })
  }

  override val editorMenuText: String get() = SmlBundle.message("group.aiplugin.gemini.editor.group.text.gemini")

  override val editorMenuIcon: Icon get() = SmlIcons.Logo

  override val suggestCommitMessageIcon: Icon get() = ActionIcons.SuggestCommitMessage

  override val statusBarMenuText: String get() = SmlIjBundle.message("aiplugin.gemini.statusbar.group.text.gemini")

  override val statusBarMenuIconActive: Icon get() = StatusBarIcons.Active

  override val statusBarMenuIconIgnored: Icon get() = StatusBarIcons.Ignored

  override val statusBarMenuIconOffline: Icon get() = StatusBarIcons.Offline

  override val statusBarMenuIconInActive: Icon get() = StatusBarIcons.Inactive

  override val settingsMenuText: String get() = SmlBundle.message("sml.studiobot.settings.title.gemini")

  override val quickfixText: String get() = SmlBundle.message("sml.aiplugin.fix.error.editor.action.text")

  /**
   * The changes-drawer and in-editor labels below are re-read from SmlIjBundle on each access,
   * like the other text getters.
   */
  override val diffKeepChange: String get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.keepChange")

  override val diffKeepAll: String get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.keepAll")

  override val diffRevertChange: String get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.revertChange")

  override val diffRevertAll: String get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.revertAll")

  override val diffInEditorKeep: String get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.keep")

  override val diffInEditorRevert: String get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.revert")

  override val diffInEditorKeepToolbarDescription: String get() =
    SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.keep.description")

  override val diffInEditorRevertToolbarDescription: String get() =
    SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.revert.description")

  companion object {
    // Compile-time constant string exposed through the companion object, so other code can refer
    // to it without an instance of this class.
    const val IGNORE_NEXT_EDIT_PREDICTIONS = "ignore.next.edit.predictions"
  }
}
