/*
 * Renders a configuration picker made of a trigger button and a popup menu built from a list of
 * item states. The only state the picker holds is a local expanded flag: the trigger flips it, and
 * dismissing the menu or clicking an item clears it. Item clicks are passed to the caller through
 * `onEvent` as select or toggle events, and the picker never changes item state itself, so the
 * next `AcpPickerUiState` passed in must carry the result. While loading, the trigger is disabled
 * and shows a spinner. Tooltips can appear over the icon trigger and over item descriptions.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.AcpConfigEvent
import com.google.studiobot.ui.AcpPickerItemUiState
import com.google.studiobot.ui.AcpPickerLabel
import com.google.studiobot.ui.AcpPickerUiState
import com.google.studiobot.ui.LayoutTags
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/** Places the tooltip above the trigger button. */
private val tooltipPlacement =
  TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.BottomCenter,
    offset = DpOffset(0.dp, (-36).dp),
  )

/**
 * ACP configuration picker: a trigger button that opens a popup menu of headers, dividers and
 * selectable or toggleable options.
 */
@Composable
public fun AcpPicker(
  state: AcpPickerUiState,
  onEvent: (AcpConfigEvent) -> Unit,
  modifier: Modifier = Modifier,
  onDismiss: (() -> Unit)? = null,
) {
  // The return comes before `remember`, so while the picker is hidden the expanded flag leaves
  // composition, and the menu starts closed when the picker becomes visible again.
  if (!state.isVisible) return

  // This flag is not hoisted, so a caller cannot open or close the menu directly, only hide the
  // whole picker.
  var isDropdownExpanded by remember { mutableStateOf(false) }

  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // The click toggles the flag, so a second click on the trigger closes an open menu.
    AcpPickerTrigger(
      label = state.label,
      isExpanded = isDropdownExpanded,
      isLoading = state.isLoading,
      onClick = { isDropdownExpanded = !isDropdownExpanded },
    )

    if (isDropdownExpanded) {
      // Only this dismiss path calls `onDismiss`; choosing an item closes the menu by clearing the
      // flag without invoking it.
      PopupMenu(
        onDismissRequest = {
          isDropdownExpanded = false
          onDismiss?.invoke()
          true
        },
        horizontalAlignment = Alignment.Start,
      ) {
        // Items render in list order; headers go in as passive items, so they cannot be clicked or
        // selected.
        state.items.forEach { item ->
          when (item) {
            is AcpPickerItemUiState.Header -> {
              passiveItem {
                InfoText(
                  item.label,
                  modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                  style =
                    JewelTheme.typography.medium.copy(fontWeight = FontWeight.SemiBold),
                )
              }
            }
            // `Divider` is matched as a single value rather than by type, and it becomes a menu
            // separator.
            AcpPickerItemUiState.Divider -> this.separator()
            is AcpPickerItemUiState.SelectableOption -> {
              // A check icon marks the selected option. The event carries `configId` and `value`,
              // but `isSelected` changes only when new state arrives from outside.
              selectableItem(
                selected = item.isSelected,
                iconKey = if (item.isSelected) AllIconsKeys.Actions.Checked else null,
                onClick = {
                  onEvent(AcpConfigEvent.SelectConfigOption(item.configId, item.value))
                  isDropdownExpanded = false
                },
              ) {
                AcpPickerItemText(
                  text = item.label,
                  description = item.description,
                  testTag = LayoutTags.Timeline.Content.UserInputArea.QueryBox.acpPickerItem(item.configId, item.value),
                )
              }
            }

            is AcpPickerItemUiState.ToggleOption -> {
              // The event sends the inverted flag. For example, an item with `isChecked = true`
              // emits `ToggleConfigOption(configId, false)`.
              selectableItem(
                selected = item.isChecked,
                iconKey = if (item.isChecked) AllIconsKeys.Actions.Checked else null,
                onClick = {
                  onEvent(AcpConfigEvent.ToggleConfigOption(item.configId, !item.isChecked))
                  isDropdownExpanded = false
                },
              ) {
                // The test tag uses the value a click would set, so a checked item is tagged with
                // "false", which matches the toggle target rather than the current state.
                AcpPickerItemText(
                  text = item.label,
                  description = item.description,
                  testTag =
                    LayoutTags.Timeline.Content.UserInputArea.QueryBox.acpPickerItem(item.configId, (!item.isChecked).toString()),
                )
              }
            }
          }
        }
      }
    }
  }
}

@Composable
private fun AcpPickerTrigger(label: AcpPickerLabel?, isExpanded: Boolean, isLoading: Boolean, onClick: () -> Unit) {
  // A null label draws no trigger, and with no trigger the menu can never be opened, although the
  // surrounding `Box` is still composed.
  when (label) {
    is AcpPickerLabel.Text -> {
      // Disabling during loading stops the menu from being toggled, but a menu that is already
      // open stays open.
      IconButton(
        onClick = onClick,
        modifier =
          Modifier.testTag("trajectory.timeline.content.userInputArea.queryBox.acpConfigPickerButton")
            .pointerHoverIcon(PointerIcon.Default),
        enabled = !isLoading,
      ) {
        Row(
          modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // `weight` with `fill = false` lets a long label shrink and end in an ellipsis, which
          // keeps the spinner and chevron visible inside a narrow row.
          Text(
            label.text,
            modifier = Modifier.weight(1f, fill = false),
            color = JewelTheme.globalColors.text.info,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = JewelTheme.typography.medium,
          )
          // When loading, the spinner sits between the label and the chevron, each with its own
          // 4dp gap.
          if (isLoading) {
            Spacer(Modifier.width(4.dp))
            CircularProgressIndicator(
              modifier =
                Modifier.size(14.dp)
                  .testTag("trajectory.timeline.content.userInputArea.queryBox.acpConfigPickerLoadingIndicator"),
            )
          }
          Spacer(Modifier.width(4.dp))
          // The chevron follows the expanded flag: up while the menu is open, down while it is
          // closed.
          val key = if (isExpanded) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown
          Icon(
            key = key,
            contentDescription = label.text,
            modifier = Modifier.size(16.dp),
            tint = JewelTheme.globalColors.text.info,
          )
        }
      }
    }

    is AcpPickerLabel.Icon -> {
      val icon = label
      val tooltip = icon.tooltip

      // The button is kept in a lambda so the same content is used whether or not it is wrapped in
      // a tooltip.
      val button: @Composable () -> Unit = {
        IconButton(
          onClick = onClick,
          modifier =
            Modifier.testTag("trajectory.timeline.content.userInputArea.queryBox.acpConfigPickerButton")
              .pointerHoverIcon(PointerIcon.Default),
          enabled = !isLoading,
        ) {
          // While loading, the spinner replaces the icon instead of being added next to it.
          if (isLoading) {
            CircularProgressIndicator(
              modifier =
                Modifier.size(14.dp)
                  .testTag("trajectory.timeline.content.userInputArea.queryBox.acpConfigPickerLoadingIndicator"),
              strokeWidth = 1.5.dp,
            )
          } else {
            Icon(
              key = icon.key,
              contentDescription = tooltip,
              modifier = Modifier.size(16.dp),
              tint = JewelTheme.globalColors.text.info,
            )
          }
        }
      }

      // The tooltip is turned off while the menu is open or loading, so it cannot cover the popup
      // or the spinner.
      if (tooltip != null) {
        Tooltip(
          tooltip = { Text(tooltip) },
          enabled = !isExpanded && !isLoading,
          tooltipPlacement = tooltipPlacement,
        ) {
          button()
        }
      } else {
        button()
      }
    }

    null -> Unit
  }
}

/**
 * The description is shown only as a hover tooltip and only when it is not null or blank;
 * otherwise the label text is drawn alone.
 */
@Composable
private fun AcpPickerItemText(text: String, description: String?, testTag: String) {
  val content =
    @Composable {
      Text(text, modifier = Modifier.testTag(testTag))
    }
  if (!description.isNullOrBlank()) {
    Tooltip(tooltip = { Text(description) }) { content() }
  } else {
    content()
  }
}
