/*
 * Maps each tool icon kind from the data model to an IntelliJ icon key, wrapped for the Compose
 * tool call card.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.studiobot.datamodel.icons.ToolIconEnum
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The icon a tool call card shows for a tool's [ToolIconEnum]. */
class ToolCallIcon(val icon: KeyedIcon)

/**
 * The when is exhaustive over the enum, so a new ToolIconEnum value fails to compile until it gets
 * an icon here. IMAGE and SCREENSHOT share one icon.
 */
fun ToolIconEnum.toIcon(): ToolCallIcon =
  ToolCallIcon(
    KeyedIcon(
      when (this) {
        ToolIconEnum.EXECUTE -> AllIconsKeys.Actions.Execute
        ToolIconEnum.IMAGE -> AllIconsKeys.FileTypes.Image
        ToolIconEnum.PLAN -> AllIconsKeys.Toolwindows.Documentation
        ToolIconEnum.SCREENSHOT -> AllIconsKeys.FileTypes.Image
        ToolIconEnum.SEARCH -> AllIconsKeys.Actions.Search
        ToolIconEnum.UICHECK -> AllIconsKeys.General.InspectionsOK
      }
    )
  )
