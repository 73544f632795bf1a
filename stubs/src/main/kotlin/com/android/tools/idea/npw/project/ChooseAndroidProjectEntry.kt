// Stand-in for the Android IDE's new-project wizard entries (com.android.tools.idea.npw.project): an entry of the wizard's
// first page (its list cell and details), the extension point that adds entries, and the list cell the IDE draws.
package com.android.tools.idea.npw.project

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/** An entry of the wizard's first page; the wizard goes on (Next) from it while [canGoForward] holds. */
interface ChooseAndroidProjectEntry {
  val entryId: String
    get() = javaClass.simpleName

  val canGoForward: State<Boolean>
    get() = ALWAYS

  @Composable fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean)

  @Composable fun AndroidProjectEntryDetails()

  /** The entry is shown again: it clears what it wrote to [model] before. */
  fun onShowing(model: NewProjectModel) {}

  /** Next was pressed: the entry writes its choices to the models. */
  fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel) {}

  private companion object {
    val ALWAYS: State<Boolean> = mutableStateOf(true)
  }
}

/** Adds entries to the wizard's first page. */
interface AndroidProjectEntryProvider {
  val projectEntries: List<ChooseAndroidProjectEntry>

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<AndroidProjectEntryProvider>("com.android.tools.idea.npw.androidProjectEntryProvider")
  }
}

/** A row of the wizard's list: [icon] and [text], highlighted when selected. */
@Composable
fun ProjectEntryListCell(text: String, icon: IconKey, isSelected: Boolean, isFocused: Boolean) {
  val background = if (isSelected) Color(if (isFocused) 0xFF3574F0 else 0xFF8FA8D8) else Color.Transparent
  Row(
    Modifier.width(260.dp).background(background, RoundedCornerShape(4.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(icon, null)
    Text(text, color = if (isSelected) Color.White else Color.Unspecified)
  }
}
