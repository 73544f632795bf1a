// Stand-in for the IntelliJ Platform's icon set (com.intellij.icons.AllIcons): the entries the plug-in
// names, each a placeholder shape under /icons/allicons (one colour per entry).
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * Each entry loads when its nested object is first used, and only these few exist, where the
 * platform's AllIcons has many more.
 */
object AllIcons {
  private fun load(path: String): Icon = IconLoader.getIcon("/icons/allicons/$path.svg", AllIcons::class.java)

  object Actions {
    @JvmField val NextOccurence: Icon = load("actions/nextOccurence")
    @JvmField val PreviousOccurence: Icon = load("actions/previousOccurence")
    @JvmField val Rollback: Icon = load("actions/rollback")
  }

  object FileTypes {
    @JvmField val SwiftLang: Icon = load("fileTypes/swiftLang")
    @JvmField val Text: Icon = load("fileTypes/text")
  }

  object General {
    @JvmField val Add: Icon = load("general/add")
    @JvmField val ArrowLeft: Icon = load("general/arrowLeft")
    @JvmField val ArrowRight: Icon = load("general/arrowRight")
    @JvmField val Balloon: Icon = load("general/balloon")
    @JvmField val ReaderMode: Icon = load("general/readerMode")
    @JvmField val Warning: Icon = load("general/warning")
  }

  object Nodes {
    @JvmField val Class: Icon = load("nodes/class")
    @JvmField val Folder: Icon = load("nodes/folder")
    @JvmField val Enum: Icon = load("nodes/enum")
    @JvmField val Interface: Icon = load("nodes/interface")
    @JvmField val Function: Icon = load("nodes/function")
    @JvmField val Annotationtype: Icon = load("nodes/annotationtype")
    @JvmField val Property: Icon = load("nodes/property")
    @JvmField val Type: Icon = load("nodes/type")
  }
}
