/*
 * The kinds of model provider. systemProviderType returns the types the IDE sets up, leaving NONE,
 * LOCAL and REMOTE outside that set. By default, ProviderSettings reports no changes and applies
 * nothing.
 */
package com.android.studio.ml.modelproviders.data

/** Where a model provider's models come from. */
enum class ProviderType {
  NONE,
  LOCAL,
  REMOTE,
  GEMINI_FOR_GOOGLE,
  GEMINI,
  GEMINI_CONSUMER,
  GEMINI_ENTERPRISE,
  GEMINI_ENTERPRISE_V2,
  AI_STUDIO,
  GEMMA;

  companion object {
    /** The types the IDE sets up itself; the user neither names nor removes them. */
    fun systemProviderType(): Set<ProviderType> =
      setOf(GEMINI_FOR_GOOGLE, GEMINI, GEMINI_CONSUMER, GEMINI_ENTERPRISE, GEMINI_ENTERPRISE_V2, AI_STUDIO, GEMMA)
  }
}

/** The settings of one provider, as its type needs them. */
interface ProviderSettings {
  fun copy(): ProviderSettings

  fun isModified(): Boolean = false

  fun apply() {}
}
