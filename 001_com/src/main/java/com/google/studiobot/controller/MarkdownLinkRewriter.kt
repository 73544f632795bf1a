package com.google.studiobot.controller

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.resolveFileIconByName
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull

/**
 * Resolves the standard IntelliJ file-type icon for a given [fileName].
 */
internal fun resolveStandardFileIcon(fileName: String, contextClass: Class<*>): KeyedIcon? {
  // Yields null when no icon matches the name or the match cannot be turned into a keyed icon, so
  // callers need their own fallback.
  return resolveFileIconByName(fileName, false)?.toKeyedIconOrNull(contextClass)
}
