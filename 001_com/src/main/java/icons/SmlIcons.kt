/*
 * Collects the plugin's SVG icons as JVM static fields, each loaded through IconLoader.getIcon
 * with an absolute resource path and a class used to resolve it. Top-level icons resolve against
 * SmlIcons, while the Permissions and StatusBar objects pass their own classes. Each nested group
 * is therefore loaded when its own object is first initialised, not together with the top level.
 * Because @JvmField exposes plain static fields, Java callers read them directly without getters.
 */
package icons

import com.intellij.openapi.util.IconLoader

import kotlin.jvm.JvmField

object SmlIcons {
  /**
   * Path names do not always follow field names, as with toolwindow_chat.svg for the next field,
   * so search by path rather than by field name when locating an asset.
   */
  @JvmField val BotToolWindow = IconLoader.getIcon("/icons/bot-toolwindow.svg", SmlIcons::class.java)
  @JvmField val GenericBotToolWindow = IconLoader.getIcon("/icons/toolwindow_chat.svg", SmlIcons::class.java)
  @JvmField val ShowPassword = IconLoader.getIcon("/icons/show-password.svg", SmlIcons::class.java)
  @JvmField val HidePassword = IconLoader.getIcon("/icons/hide-password.svg", SmlIcons::class.java)
  @JvmField val Like =  IconLoader.getIcon("/icons/like.svg", SmlIcons::class.java)
  @JvmField val Dislike =  IconLoader.getIcon("/icons/dislike.svg", SmlIcons::class.java)
  @JvmField val ArrowRight = IconLoader.getIcon("/icons/arrow-right.svg", SmlIcons::class.java)
  @JvmField val Success = IconLoader.getIcon("/icons/success.svg", SmlIcons::class.java)
  @JvmField val Error = IconLoader.getIcon("/icons/error.svg", SmlIcons::class.java)
  /**
   * This path is camelCase while its neighbours are hyphenated; the string must match the
   * resource's file name letter for letter, so renaming only one side leaves them out of step.
   */
  @JvmField val ErrorOutline = IconLoader.getIcon("/icons/errorOutline.svg", SmlIcons::class.java)
  @JvmField val Warning = IconLoader.getIcon("/icons/warning.svg", SmlIcons::class.java)

  /**
   * The default avatar loads user-profile-active.svg, not a file named after the field.
   */
  @JvmField val DefaultAvatar = IconLoader.getIcon("/icons/user-profile-active.svg", SmlIcons::class.java)
  @JvmField val BotAvatar = IconLoader.getIcon("/icons/bot-avatar.svg", SmlIcons::class.java)
  @JvmField val BotAvatarLarge = IconLoader.getIcon("/icons/bot-avatar-large.svg", SmlIcons::class.java)

  object Permissions {
    // The three policy icons sit under a permissions subfolder and resolve against Permissions,
    // not SmlIcons.
    @JvmField val PolicyStrict = IconLoader.getIcon("/icons/permissions/strict.svg", Permissions::class.java)
    @JvmField val PolicySupervised = IconLoader.getIcon("/icons/permissions/supervised.svg", Permissions::class.java)
    @JvmField val PolicyUnrestricted = IconLoader.getIcon("/icons/permissions/unrestricted.svg", Permissions::class.java)
  }

  @JvmField val AskStudioBot = IconLoader.getIcon("/icons/ask-studio-bot.svg", SmlIcons::class.java)
  @JvmField val Logo = IconLoader.getIcon("/icons/logo.svg", SmlIcons::class.java)
  @JvmField val AiAction = IconLoader.getIcon("/icons/ai-action.svg", SmlIcons::class.java)
  @JvmField val AiActionToolbar = IconLoader.getIcon("/icons/ai-action-toolbar.svg", SmlIcons::class.java)
  /**
   * Field and file differ here (ai-studio-provider.svg), as they do for PromptCitations and
   * SuggestCommitMessage below.
   */
  @JvmField val AiActionProvider = IconLoader.getIcon("/icons/ai-studio-provider.svg", SmlIcons::class.java)

  @JvmField val Citations = IconLoader.getIcon("/icons/citations.svg", SmlIcons::class.java)
  @JvmField val PromptCitations = IconLoader.getIcon("/icons/codebase-references.svg", SmlIcons::class.java)
  @JvmField val AddDependency = IconLoader.getIcon("/icons/add-dependency.svg", SmlIcons::class.java)
  @JvmField val SendPrompt = IconLoader.getIcon("/icons/send-prompt.svg", SmlIcons::class.java)
  @JvmField val DiffEditor = IconLoader.getIcon("/icons/diff-editor.svg", SmlIcons::class.java)
  @JvmField val SendFeedback = IconLoader.getIcon("/icons/send-feedback.svg", SmlIcons::class.java)
  @JvmField val CurrentFileContext = IconLoader.getIcon("/icons/current-file-context.svg", SmlIcons::class.java)
  @JvmField val RecentFilesContext = IconLoader.getIcon("/icons/recent-files-context.svg", SmlIcons::class.java)
  @JvmField val AgentContext = IconLoader.getIcon("/icons/agent-context.svg", SmlIcons::class.java)
  @JvmField val ProjectContextDisabled =
    IconLoader.getIcon("/icons/project-context-disabled.svg", SmlIcons::class.java)
  @JvmField val EnterpriseTierBanner =
    IconLoader.getIcon("/icons/tier-label-enterprise.svg", SmlIcons::class.java)
  @JvmField val StandardTierBanner =
    IconLoader.getIcon("/icons/tier-label-standard.svg", SmlIcons::class.java)
  @JvmField val ShowRecentChats = IconLoader.getIcon("/icons/show-recent-chats.svg", SmlIcons::class.java)
  @JvmField val SuggestCommitMessage = IconLoader.getIcon("/icons/generate-commit-message.svg", SmlIcons::class.java)
  @JvmField val DownRightArrow = IconLoader.getIcon("/icons/down-right-arrow.svg", SmlIcons::class.java)
  @JvmField val ChangeReview = IconLoader.getIcon("/icons/change-review.svg", SmlIcons::class.java)
  @JvmField val ResolveConflicts = IconLoader.getIcon("/icons/resolve-conflicts.svg", SmlIcons::class.java)

  object StatusBar {
    // Status-bar states, the four Nep variants included, are grouped here and resolved against
    // StatusBar, so they are loaded only when this object is first touched.
    @JvmField val Active = IconLoader.getIcon("/icons/status-bar-active.svg", StatusBar::class.java)
    @JvmField val Inactive = IconLoader.getIcon("/icons/status-bar-inactive.svg", StatusBar::class.java)
    @JvmField val Ignored = IconLoader.getIcon("/icons/status-bar-ignored.svg", StatusBar::class.java)
    @JvmField val Offline = IconLoader.getIcon("/icons/status-bar-offline.svg", StatusBar::class.java)
    @JvmField val NepDefault = IconLoader.getIcon("/icons/status-bar-nep-default.svg", StatusBar::class.java)
    @JvmField val NepPause = IconLoader.getIcon("/icons/status-bar-nep-pause.svg", StatusBar::class.java)
    @JvmField val NepRequest = IconLoader.getIcon("/icons/status-bar-nep-request.svg", StatusBar::class.java)
    @JvmField val NepUnavailable = IconLoader.getIcon("/icons/status-bar-nep-unavailable.svg", StatusBar::class.java)
  }
}
