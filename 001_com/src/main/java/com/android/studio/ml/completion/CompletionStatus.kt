package com.android.studio.ml.completion

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import javax.swing.Icon
import org.jetbrains.annotations.PropertyKey

/**
 * Represents the state of code completion for the status bar widget.
 */
sealed class CompletionStatus {

  /**
   * Status bar widget icon shown.
   */
  abstract val icon: Icon

  /**
   * Human-readable current status as tooltip.
   */
  abstract val statusTooltip: String

  /**
   * Detailed message shown as status bar tooltip.
   */
  abstract val detailedStatus: String?

  internal fun getInactiveStatusString(): String {
    // Both tooltip strings take the branded product prefix from the provider, so the same bundle
    // keys serve every product branding.
    return SmlBundle.getMessage("sml.completion.statusBarWidget.tooltip.inactive",
                                ProductBrandingProvider.getInstance().completionStatusProductPrefix)
  }

  internal fun getActiveStatusString(): String {
    return SmlBundle.getMessage("sml.completion.statusBarWidget.tooltip.active",
                                ProductBrandingProvider.getInstance().completionStatusProductPrefix)
  }

  /**
   * Fundamental statuses indicating that the code completion is inactive
   * and can not be used anytime soon.
   */
  sealed class InactiveCompletionStatus(@param:PropertyKey(resourceBundle = "messages.SmlBundle")
                                        private val detailedStatusMsgKey: String) : CompletionStatus() {
    /**
     * Inactive, dynamic-message inactive and network-down statuses share one icon; ignored and
     * quota statuses share another, and indexing uses the offline icon.
     */
    override val icon: Icon
      get() = ProductBrandingProvider.getInstance().statusBarMenuIconInActive

    override val statusTooltip: String
      get() = getInactiveStatusString()

    /**
     * The message is looked up on every read, so a locale or bundle change shows up without
     * rebuilding the status object.
     */
    override val detailedStatus: String
      get() = SmlBundle.getMessage(detailedStatusMsgKey)
  }

  /**
   * Unlike the fixed-key inactive statuses, these carry a ready-made message given at
   * construction, and it may be null.
   */
  sealed class DynamicMessageInactiveCompletionStatus(override val detailedStatus: String? = null) : CompletionStatus() {
    override val icon: Icon
      get() = ProductBrandingProvider.getInstance().statusBarMenuIconInActive

    override val statusTooltip: String
      get() = getInactiveStatusString()
  }

  /**
   * Code completion is disabled in the common settings.
   */
  object CodeCompletionDisabled : InactiveCompletionStatus("sml.completion.statusBarWidget.status.disabled")

  /**
   * Not logged in with Gemini.
   */
  object NotLoggedIn : InactiveCompletionStatus("sml.completion.statusBarWidget.status.loggedOut")

  /**
   * The user is authorized but is not allowed to use completion.
   */
  object NotAuthorized : InactiveCompletionStatus("sml.completion.statusBarWidget.status.notAuthorized")

  /**
   * The user hasn't completed onboarding.
   */
  class OnboardingNotComplete(detailedStatus: String? = null) : DynamicMessageInactiveCompletionStatus(detailedStatus)

  /**
   * Checking or fixing missing requirements.
   */
  class MissingRequirements(detailedStatus: String) : DynamicMessageInactiveCompletionStatus(detailedStatus)

  /**
   * Gemini is reporting that one of its SLOs is out of compliance.
   */
  class GeminiNotWithinSlo(detailedStatus: String, val moreInfoUrl: String) : DynamicMessageInactiveCompletionStatus(detailedStatus)

  /**
   * The file is not in the project or version control.
   */
  object FileOutsideProject : IgnoredCompletionStatus("sml.completion.statusBarWidget.status.notInProjectOrVcs")

  /**
   * The file has an incompatible type.
   */
  object UnsupportedFileType : IgnoredCompletionStatus("sml.completion.statusBarWidget.status.unsupportedFileType")

  /**
   * Code completion is disabled for the specified file via .aiexclude.
   */
  object FileInAiexclude : IgnoredCompletionStatus("sml.completion.statusBarWidget.status.aiexclude")

  /**
   * Code completion is disabled for the specified file via .gitignore.
   */
  object FileInGitignore : IgnoredCompletionStatus("sml.completion.statusBarWidget.status.gitignore")

  /**
   * Context sharing is disabled and the current file is a context file.
   */
  object ContextSharingDisabled : IgnoredCompletionStatus("sml.completion.statusBarWidget.status.contextSharingDisabled")

  /**
   * Indicates when the gemini code completion is unavailable due to IDE indexing.
   */
  object Indexing : CompletionStatus() {
    /**
     * Indexing reports the inactive tooltip but its own offline icon, separating a temporary wait
     * from being switched off.
     */
    override val icon: Icon
      get() = ProductBrandingProvider.getInstance().statusBarMenuIconOffline

    override val statusTooltip: String
      get() = getInactiveStatusString()

    override val detailedStatus: String
      get() = SmlBundle.getMessage("sml.completion.statusBarWidget.status.indexing")
  }

  /**
   * Indicates that the code completion is active and ready used.
   * Detailed status is used for showing/hiding inline widget, could be null if widget should be hidden.
   */
  object Active : CompletionStatus() {
    override val icon: Icon
      get() = ProductBrandingProvider.getInstance().statusBarMenuIconActive

    override val statusTooltip: String
      get() = getActiveStatusString()

    /**
     * The private setter keeps this shared singleton's message unchangeable from outside; it stays
     * null here, and null means the inline widget is hidden.
     */
    override var detailedStatus: String? = null
      private set
  }

  /**
   * Fundamental statuses indicating that the code completion is inactive
   * for a specific file and can not be used at the moment.
   */
  sealed class IgnoredCompletionStatus(@param:PropertyKey(resourceBundle = "messages.SmlBundle")
                                       private val detailedStatusMsgKey: String) : CompletionStatus() {
    override val icon: Icon
      get() = ProductBrandingProvider.getInstance().statusBarMenuIconIgnored

    override val statusTooltip: String
      get() = getInactiveStatusString()

    /**
     * These statuses concern only the current file, so they use the ignored icon rather than the
     * one for completion being off everywhere.
     */
    override val detailedStatus: String
      get() = SmlBundle.getMessage(detailedStatusMsgKey)
  }

  /**
   * Code completion is paused for the specified file due to quota limits.
   */
  class QuotaLimitExceeded(override val statusTooltip: String, override val detailedStatus: String) : CompletionStatus() {
    /**
     * Quota and network statuses take both strings from the caller, because their text depends on
     * details known only when they are created.
     */
    override val icon: Icon
      get() = ProductBrandingProvider.getInstance().statusBarMenuIconIgnored
  }

  /**
   * A network error was detected.
   */
  class NetworkDown(override val statusTooltip: String, override val detailedStatus: String) : CompletionStatus() {
    override val icon: Icon
      get() = ProductBrandingProvider.getInstance().statusBarMenuIconInActive
  }
}
