/*
 * Gives the plug-in's actions and status bar widget their icons by forwarding each one to the
 * matching SmlIcons entry. Each getter reads that entry again on every access instead of storing
 * it.
 */
package com.google.tools.intellij.aiplugin.action

import icons.SmlIcons
import javax.swing.Icon

/** The icons of the plug-in's actions in the IntelliJ IDEs. */
object ActionIcons {
  val SuggestCommitMessage: Icon
    get() = SmlIcons.SuggestCommitMessage
}

/** The status bar widget's icons in the IntelliJ IDEs. */
object StatusBarIcons {
  val Active: Icon
    get() = SmlIcons.StatusBar.Active
  val Ignored: Icon
    get() = SmlIcons.StatusBar.Ignored
  val Offline: Icon
    get() = SmlIcons.StatusBar.Offline
  val Inactive: Icon
    get() = SmlIcons.StatusBar.Inactive
}
