package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.extensions.ExtensionPointName

import icons.SmlIcons
import icons.SmlIconsCompose

import javax.swing.Icon

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Implementations of this interface can be registered as extensions for com.android.sml.productBrandingProvider to enable
 * product specific branding. Note that current code should be able to handle null responses.
 */
interface ProductBrandingProvider {
  /**
   * Abstract members must be supplied by every registered extension; members with getters or
   * bodies fall back to the generic, unbranded bundle strings and icons.
   */
  val isPreview: Boolean
  val productName: String
  val toolWindowTitle: String get() = SmlBundle.message("sml.aiplugin.toolwindow.name.default")
  val toolWindowIcon: Icon get() = SmlIcons.GenericBotToolWindow
  /** Returns a greeting string to be shown for the second line of the empty state message. */
  fun greetingSecondLine(responseMode: ResponseMode): String = SmlBundle.message("sml.studiobot.timeline.emptyState.greeting.secondLine")
  /** Returns the chat welcome message shown when the chat is first opened. */
  val chatWelcomeMessage: String
  /** Returns a model that can be included to display a greeting when the chat is first opened, or null. */
  val chatWelcomeInformation: ChatWelcomeInformation? get() = null
  /** Returns a model that can be included to display a tips card, or null. */
  val tipsCardInformation: TipsCardInformation? get() = null
  /** Returns an annoucement card model, or null. */
  val announcementCardInformation: AnnouncementCardInformation? get() = null
  /** Sample queries to guide users about what they can do with the chat interface. */
  fun sampleQueries(responseMode: ResponseMode): List<String>

  /**
   * The provider can use this opportunity to provide a hint for the query box to guide user.
   *
   * [contextAttachmentEnabled] indicates whether context attachment is enabled, this can be useful for deriving the query
   * hints.
   */
  fun queryBoxHint(contextAttachmentEnabled: Boolean): String {
    // The hint changes only with the context attachment flag, so callers must pass the current
    // setting each time the query box is shown.
    return if (contextAttachmentEnabled) SmlBundle.message("sml.ai.assistance.timeline.query.emptyText.withFolderContextAttachmentHint")
    else SmlBundle.message("sml.ai.assistance.timeline.query.emptyText")
  }

  fun defaultRunningQueryStateMessage(): String {
    return SmlBundle.message("sml.assistance.timeline.queryState.isRunning")
  }

  val documentationUrl: String
  /**
   * An empty string is the default, so callers need to treat an empty value as "no release notes
   * link".
   */
  val releaseNotesUrl: String get() = ""
  val completionStatusProductPrefix: String
  val experimentalNoticeHtml: String get() = SmlBundle.message("sml.studiobot.timeline.experimentalNotice.html")
  val experimentalNoticeMarkdown: String get() = SmlBundle.message("sml.ai.assistance.timeline.experimentalNotice.ai.assistant.markdown")
  val signInText: String get() = SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.login")

  /** Returns the text to display at the bottom of the timeline for tier status. Null means no banner. */
  fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo, supportsTierChip: Boolean = false): String? = null

  /** Returns an [EmptyStateMessage] to display when chat history is empty, or null to use default. */
  fun emptyStateMessage(userInfo: GeminiUserInfo?): EmptyStateMessage? = buildGenericEmptyStateMessage(userInfo)
  /**
   * Abstract and nullable: each provider must decide whether a release channel applies, and
   * callers must handle null.
   */
  val releaseChannel: String?
  val responseStoppedText: String get() = SmlBundle.getMessage("sml.assistance.timeline.error.userCancel.text")
  val botAvatarKey: IntelliJIconKey get() = SmlIconsCompose.botAvatar
  val askText: String get() = SmlBundle.getMessage("sml.studiobot.ask.generic.text")
  val askDescription: String get() = SmlBundle.message("sml.studiobot.ask.generic.description")
  val agentsToolsDeprecationMessage: AgentsToolsDeprecationsMessage? get() = null
  val editorMenuText: String get() = SmlBundle.message("group.aiplugin.gemini.editor.group.text")
  val editorMenuIcon: Icon get() = SmlIcons.AiAction
  val suggestCommitMessageIcon: Icon get() = SmlIcons.SuggestCommitMessage
  val statusBarMenuText: String get() = SmlBundle.message("group.aiplugin.gemini.editor.group.text.gemini")
  val statusBarMenuIconActive: Icon get() = SmlIcons.StatusBar.Active
  val statusBarMenuIconIgnored: Icon get() = SmlIcons.StatusBar.Ignored
  val statusBarMenuIconOffline: Icon get() = SmlIcons.StatusBar.Offline
  val statusBarMenuIconInActive: Icon get() = SmlIcons.StatusBar.Inactive
  val settingsMenuText: String get() = SmlBundle.message("sml.studiobot.settings.title")
  val quickfixText: String get() = SmlBundle.message("sml.studiobot.fix.error.editor.action.text")
  fun getAgentModePreviewBanner(): String = SmlBundle.message("sml.studiobot.timeline.agentModePreviewBanner.learnMore")
  val diffKeepChange: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.keepChange")
  val diffKeepAll: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.keepAll")
  val diffRevertChange: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.revertChange")
  val diffRevertAll: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.revertAll")
  val diffAiChangeReview: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.aiChangeReview")
  val diffAiChangeReviewUnavailableWhileRunning: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.aiChangeReview.unavailableWhileRunning")
  val diffInEditorKeep: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.inEditor.keep")
  val diffInEditorRevert: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.inEditor.revert")
  val diffInEditorKeepToolbarDescription: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.inEditor.keep.description")
  val diffInEditorRevertToolbarDescription: String get() = SmlBundle.message("sml.studiobot.timeline.changesDrawer.inEditor.revert.description")

  /**
   * Returns the caller's default unchanged, so a provider only overrides this to rename the model
   * config provider for given flags or user info.
   */
  fun getModelConfigProviderName(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo?, defaultName: String): String = defaultName

  companion object {
    /**
     * The id must match the extension point declared for the plugin; extensions registered under
     * any other id are not found through EP_NAME.
     */
    val EP_NAME: ExtensionPointName<ProductBrandingProvider> = ExtensionPointName.create("com.android.sml.productBrandingProvider")
    /**
     * Lookup is an exact, case-sensitive string match, so entries must be spelled exactly as
     * callers pass them, whether a display name or a fully qualified class name.
     */
    private val firstPartyProviderClasses: Set<String> = setOf(
      "Gemini",
      "Google AI Studio",
      "Gemini for Google",

      // TODO: figure out which of these classes are 1st party.
      "com.android.studio.ml.StudioModelsProxy",
      "com.android.studio.ml.AidaModel",
      "com.google.tools.intellij.aiplugin.AiPlugin"
    )

    /**
     * Returns the first registered extension in extension list order, or the default provider when
     * none is registered, with no first-party or third-party selection.
     */
    @Deprecated("Use DefaultBrandingProviderFactory instead, to select 1st party branding or 3rd party. ")
    fun getInstance(): ProductBrandingProvider = EP_NAME.extensionList.firstOrNull() ?: DefaultProductBrandingProvider

    /**
     * Checks if a given provider class name should use first-party branding.
     *
     * @param providerClass The fully qualified class name of the `ProductBrandingProvider`.
     * @return `true` if the provider should use first-party branding, `false` otherwise.
     */
    fun isProviderClassFirstParty(providerClass: String): Boolean = firstPartyProviderClasses.contains(providerClass)
  }
}
