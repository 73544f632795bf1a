/*
 * Bundles an announcement card's title, Markdown body, optional icon and click and dismiss
 * callbacks, which default to doing nothing.
 */
package com.android.studio.ml

import org.intellij.lang.annotations.Language
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

data class AnnouncementCardInformation(
  val title: String,
  @Language("Markdown")
  val markdown: String,
  val icon: IntelliJIconKey? = null,
  val onUrlClick: (String) -> Unit = {},
  val onDismiss: () -> Unit = {},
)
