/*
 * Closed set of model issue states: None, or a licensing issue or privacy notice carrying text and
 * callbacks; being sealed, a when can match every case without an else.
 */
package com.android.studio.ml

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.BrowserHyperlinkListener
import javax.swing.event.HyperlinkListener

sealed class ModelIssue {
  data object None : ModelIssue()

  /**
   * Not a ModelIssue subtype itself; only used as the deprecated link of LicensingIssue.
   */
  data class Link(val title: String, val url: String)

  data class LicensingIssue(
    val description: String,
    @Deprecated("should not be used anymore, use actionsMap")
    val link: Link?,
    val actionsMap: Map<String, () -> Unit> = emptyMap(),
    val severity: ModelError.Severity,
    val onDismiss: (() -> Unit)? = null,
  ) : ModelIssue()

  /**
   * Newer fields all have defaults, so only text and the deprecated onDismiss and actions must be
   * passed.
   */
  data class PrivacyNotice(
    val text: String,
    @Deprecated("should not be used anymore, use onDismissHandler")
    val onDismiss: AnAction,
    val onDismissHandler: () -> Unit = {},
    val onSoftDismiss: (() -> Unit)? = null,
    @Deprecated("should not be used anymore, use actionsMap")
    val actions: List<AnAction>,
    val actionsMap: Map<String, () -> Unit> = emptyMap(),
    @Deprecated("should not be used anymore, use onUrlClick")
    val customHyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
    val onUrlClick: (String) -> Unit = {},
  ) : ModelIssue()
}
