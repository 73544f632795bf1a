// Stand-in for Jewel's keys of the IntelliJ Platform's icons (org.jetbrains.jewel.ui.icons.AllIconsKeys):
// the entries the plug-in names, each a placeholder shape under /icons/allicons (one colour per entry).
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object AllIconsKeys {
  /**
   * Every key here uses one placeholder path for both the old and the new UI, and loads through
   * this object's class loader. Jewel's keys point at the platform's real icon files, with a
   * separate new-UI path where one exists.
   */
  private fun key(path: String) = IntelliJIconKey("icons/allicons/$path.svg", "icons/allicons/$path.svg", AllIconsKeys::class.java)

  object Actions {
    val Checked: IntelliJIconKey = key("actions/checked")
    val Close: IntelliJIconKey = key("actions/close")
    val Collapseall: IntelliJIconKey = key("actions/collapseall")
    val Copy: IntelliJIconKey = key("actions/copy")
    val Draggable: IntelliJIconKey = key("actions/draggable")
    val Edit: IntelliJIconKey = key("actions/edit")
    val Execute: IntelliJIconKey = key("actions/execute")
    val Expandall: IntelliJIconKey = key("actions/expandall")
    val MoveToWindow: IntelliJIconKey = key("actions/moveToWindow")
    val NextOccurence: IntelliJIconKey = key("actions/nextOccurence")
    val OpenNewTab: IntelliJIconKey = key("actions/openNewTab")
    val PreviousOccurence: IntelliJIconKey = key("actions/previousOccurence")
    val Rollback: IntelliJIconKey = key("actions/rollback")
    val Search: IntelliJIconKey = key("actions/search")
    val Suspend: IntelliJIconKey = key("actions/suspend")
    val Uninstall: IntelliJIconKey = key("actions/uninstall")
  }

  object FileTypes {
    val Any_type: IntelliJIconKey = key("fileTypes/any_type")
    val Image: IntelliJIconKey = key("fileTypes/image")
    val Text: IntelliJIconKey = key("fileTypes/text")
  }

  object General {
    val Add: IntelliJIconKey = key("general/add")
    val ArrowDown: IntelliJIconKey = key("general/arrowDown")
    val ChevronDown: IntelliJIconKey = key("general/chevronDown")
    val ChevronRight: IntelliJIconKey = key("general/chevronRight")
    val ChevronUp: IntelliJIconKey = key("general/chevronUp")
    val Error: IntelliJIconKey = key("general/error")
    val GreenCheckmark: IntelliJIconKey = key("general/greenCheckmark")
    val InformationDialog: IntelliJIconKey = key("general/informationDialog")
    val InspectionsOK: IntelliJIconKey = key("general/inspectionsOK")
    val Note: IntelliJIconKey = key("general/note")
    val Settings: IntelliJIconKey = key("general/settings")
    val Warning: IntelliJIconKey = key("general/warning")
  }

  object Nodes {
    val ErrorIntroduction: IntelliJIconKey = key("nodes/errorIntroduction")
    val Folder: IntelliJIconKey = key("nodes/folder")
    val PluginOptional: IntelliJIconKey = key("nodes/pluginOptional")
  }

  object Vcs {
    val History: IntelliJIconKey = key("vcs/history")
  }

  object Toolwindows {
    val Documentation: IntelliJIconKey = key("toolwindows/documentation")
  }
}
