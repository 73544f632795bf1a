/*
 * Describes the errors a model interaction can report as a closed set of variants. Each variant
 * supplies a title, a message that may contain Markdown and a severity, and may also supply
 * follow-up actions and help links. Fixed-text variants read their strings from SmlBundle each
 * time a property is accessed, while other variants take their text from the caller. ExtraDataKey
 * names values that can travel with an error, and the comment beside each key gives the type it
 * expects. Because the class is sealed, a `when` over its subclasses can be exhaustive.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.RichText
import org.jetbrains.annotations.Nls

sealed class ModelError {
  @get:Nls(capitalization = Nls.Capitalization.Title) abstract val title: String

  @get:Nls(capitalization = Nls.Capitalization.Sentence)
  @get:RichText.Markdown
  abstract val message: String

  /**
   * actions and helpLinks default to empty lists. Only Error and ReappearingError override
   * actions, and only ReappearingError overrides helpLinks.
   */
  open val actions: List<String> = listOf()

  open val helpLinks: List<HelpLink> = listOf()

  abstract val severity: Severity

  enum class Severity {
    Warning,
    Error,
  }

  enum class ExtraDataKey {
    // String
    CauseMessage,
    // Int
    ClientSideRateLimitCap,
    // Severity
    Severity,
    // String
    Title,
    // List<String>
    Actions,
    // Long
    ReappearDelayMinutes,
  }

  @Suppress("CanSealedSubClassBeObject")
  data class Generic(val causeMessage: String?) : ModelError() {
    override val severity: Severity = Severity.Error
    /**
     * A null causeMessage is passed to the bundle as an empty string, so the lookup still receives
     * its argument.
     */
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.generic.title", causeMessage ?: "")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.generic.message", causeMessage ?: "")
  }

  data class Warning(override val title: String, override val message: String) : ModelError() {
    override val severity: Severity = Severity.Warning
  }

  data class Error(
    override val title: String,
    override val message: String,
    override val actions: List<String> = listOf(),
  ) : ModelError() {
    override val severity: Severity = Severity.Error
  }

  data class HelpLink(val description: String, val url: String)

  data class ReappearingError(
    override val title: String,
    override val message: String,
    override val actions: List<String> = listOf(),
    val reappearDelayMinutes: Long = 0,
    override val helpLinks: List<HelpLink> = listOf(),
  ) : ModelError() {
    override val severity: Severity = Severity.Error
  }

  data class Network(override val title: String, override val message: String) : ModelError() {
    override val severity: Severity = Severity.Error
  }

  /**
   * This is a singleton, and its title and message getters query the bundle on every access.
   */
  object Unauthenticated : ModelError() {
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.unauthenticated.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.unauthenticated.message")

    override val severity: Severity = Severity.Error
  }

  /** Rate limit reported by the server (resource exhausted). */
  data class ServerSideRateLimit(override val message: String) : ModelError() {
    /**
     * The title is fixed text from the bundle, while the message is whatever text the caller
     * passes in.
     */
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.resourceExhausted.title")

    override val severity: Severity = Severity.Error
  }

  /**
   * Rate limit enforced on the client.
   *
   * [customMessage], if set, replaces the default message, which includes [cap] when it is known.
   */
  data class ClientSideRateLimit(val cap: Int? = null, val customMessage: String? = null) :
    ModelError() {
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.clientSideRateLimit.title")

    /**
     * The message is computed once, at construction, unlike the getter-based titles.
     * ClientSideRateLimit(cap = 5) formats the message with 5, and ClientSideRateLimit() falls
     * back to the no-cap text. Any non-null customMessage skips both bundle lookups, even when cap
     * is set.
     */
    override val message: String =
      customMessage
        ?: if (cap != null)
          SmlBundle.message("sml.studiobot.timeline.error.network.clientSideRateLimit.message", cap)
        else
          SmlBundle.message(
            "sml.studiobot.timeline.error.network.clientSideRateLimit.noCapSpecified.message"
          )

    override val severity: Severity = Severity.Error
  }

  /** Error surfaced from a slash command or literal command. */
  data class SlashCommandError(override val message: String, override val severity: Severity) :
    ModelError() {
    /**
     * All SlashCommandError instances share one title, but the caller chooses the severity, so it
     * can be either Warning or Error.
     */
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.commands.title")
  }

  object PermissionDenied : ModelError() {
    override val severity: Severity = Severity.Error
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.permissionDenied.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.permissionDenied.message")
  }

  /** Citation-related blocking error; always has warning severity. */
  data class CitationBlockingError(override val title: String, override val message: String) :
    ModelError() {
    override val severity: Severity
      get() = Severity.Warning
  }
}
