/*
 * Renders a collapsible drawer for one agent trajectory, listing its artifacts and changed files
 * with actions to keep, revert or review them. AgentChangesDrawer reads per-trajectory flows from
 * AgentChangesDrawerState and passes counts and callbacks to HeaderRow. It then lists ArtifactRow
 * and FileChangeRow items inside an animated, height-capped scroll area. Each user action goes
 * back to the state object, keyed by the trajectory id or by the change or artifact itself, while
 * the rows keep only their own hover and focus state. rememberCompactButtonStyle shrinks the
 * theme's outlined button for the header, and buildDiffSummaryAnnotatedString formats the removed
 * and added line counts for each file.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle
import org.jetbrains.jewel.ui.typography

/**
 * Draws the drawer for trajectoryId from the state's flows, re-reading them on each recomposition.
 * It draws nothing inside the outer Column when the trajectory has neither artifacts nor changes.
 */
@Composable
fun AgentChangesDrawer(
  trajectoryId: String,
  state: AgentChangesDrawerState,
  modifier: Modifier = Modifier,
  productBrandingProvider: ProductBrandingProvider = DefaultBrandingProviderFactory.forFirstParty(),
) {
  Column(modifier = modifier) {
    val artifacts = state.artifactsFlow(trajectoryId).collectAsState().value
    val changes = state.changesFlow(trajectoryId).collectAsState().value
    // Column is inline, so this return leaves AgentChangesDrawer itself. The header, body,
    // trailing divider and spacer are all skipped, leaving an empty Column that still carries the
    // caller's modifier.
    if (artifacts.isEmpty() && changes.isEmpty()) {
      return
    }
    val collapsed = state.collapsedFlow(trajectoryId).collectAsState().value
    // The flow is remembered per trajectoryId, so the same flow is collected until the id changes.
    // The value reads false until the flow first emits, which leaves the review button enabled at
    // first.
    val isAgentRunning by remember(trajectoryId) { state.agentRunningFlow(trajectoryId) }.collectAsState(false)
    // Looked up once per composition. A null result becomes "", so the tooltip then shows empty
    // text.
    val acceptAllShortcutText = remember { getActionShortcutText("sml.KeepAllChanges").orEmpty() }
    val rejectAllShortcutText = remember { getActionShortcutText("sml.RevertAllChanges").orEmpty() }
    // The bottom padding is 6dp while collapsed and 2dp while expanded, because the expanded body
    // below brings its own top spacing.
    Column(
      Modifier.fillMaxWidth()
        .padding(start = 3.dp, top = 6.dp, end = 3.dp, bottom = if (collapsed) 6.dp else 2.dp)
    ) {
      // The collapse toggle captures the collapsed value from this composition and writes its
      // negation. One click expands a collapsed drawer, and the next click collapses it again.
      HeaderRow(
        collapsed = collapsed,
        artifactsCount = artifacts.size,
        changesCount = changes.size,
        onCollapseClick = { state.setCollapsed(trajectoryId, !collapsed) },
        onAcceptAll = { state.acceptChangesForTrajectory(trajectoryId) },
        onRejectAll = { state.rollbackChangesForTrajectory(trajectoryId) },
        isChangeReviewEnabled = state.isChangeReviewEnabled,
        isAgentRunning = isAgentRunning,
        onLaunchChangeReview = { state.launchChangeReview(trajectoryId) },
        productBrandingProvider = productBrandingProvider,
        acceptAllShortcutText = acceptAllShortcutText,
        rejectAllShortcutText = rejectAllShortcutText,
      )
      // Here the list check always holds because of the early return, so visibility depends only
      // on collapsed. Fade uses a critically damped spring, and the expand and shrink animations
      // are anchored at the bottom.
      AnimatedVisibility(
        visible = !collapsed && (changes.isNotEmpty() || artifacts.isNotEmpty()),
        enter =
          fadeIn(spring(stiffness = 3800f, dampingRatio = 1f)) +
            expandVertically(spring(dampingRatio = 0.9f, stiffness = 1400f), Alignment.Bottom),
        exit =
          fadeOut(spring(stiffness = 3800f, dampingRatio = 1f)) +
            shrinkVertically(spring(dampingRatio = 0.9f, stiffness = 1400f), Alignment.Bottom),
      ) {
        // The height is capped at 354dp, so long lists scroll inside the drawer rather than
        // growing the layout.
        VerticallyScrollableContainer(
          modifier =
            modifier.background(StudioBotComposeUi.Timeline.QueryBox.background)
              .testTag("chat.timeline.content.queryBox.ContextDrawer.root")
              .pointerHoverIcon(PointerIcon.Default)
              .heightIn(max = 354.dp)
        ) {
          Column(
            Modifier.fillMaxWidth()
              .padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 6.dp)
          ) {
            // This divider separates the header from the list and only shows while the drawer is
            // expanded.
            Divider(
              Orientation.Horizontal,
              modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
              color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
              thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
            )
            // The artifacts section comes first and is omitted entirely when there are no
            // artifacts.
            if (artifacts.isNotEmpty()) {
              InfoText("Artifacts", Modifier.padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
              Spacer(Modifier.height(4.dp))
              for (artifact in artifacts) {
                // Each row shows a documentation icon and the artifact's name, with the path shown
                // in the tooltip. A click hands the artifact object back to state.openArtifact.
                ArtifactRow(
                  AllIconsKeys.Toolwindows.Documentation,
                  artifact.displayName,
                  artifact.path,
                  onClick = { state.openArtifact(artifact) },
                )
              }
            }
            if (changes.isNotEmpty()) {
              // The 12dp gap appears only when both sections are shown, so a lone Files section
              // starts directly under the divider.
              if (artifacts.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
              }
              InfoText("Files", Modifier.padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // This value is read here so it can serve as a remember key. Without it, the effective
            // selection would not be recomputed when the explicit selection changes.
            val explicitSelectedChange = state.explicitSelectedChange
            // The explicit selection only counts while that exact change is still listed.
            val effectiveSelectedChange =
              remember(changes, explicitSelectedChange) {
                val explicit = state.explicitSelectedChange
                // This is an identity check, not equals. If the changes list is rebuilt with new
                // objects, an equal-looking change no longer matches, and the selection falls back
                // to null.
                if (explicit != null && changes.any { it === explicit }) {
                  explicit
                } else {
                  null
                }
              }
            for (change in changes) {
                // Each row looks up its keep and revert shortcut text once per composition. A
                // missing shortcut becomes "", which the row treats as having no shortcut.
                val keepShortcutText = remember { getActionShortcutText("sml.KeepChange").orEmpty() }
                val revertShortcutText =
                  remember { getActionShortcutText("sml.RevertChange").orEmpty() }
                // A row counts as selected only when it is the very instance that matched above.
                // Rollback first calls change.updateChunks() on the change and then hands it to
                // state.rollbackChange.
                FileChangeRow(
                  change = change,
                  isSelected = change === effectiveSelectedChange,
                  onClick = { state.reviewChange(change) },
                  onRollback = {
                    change.updateChunks()
                    state.rollbackChange(change)
                  },
                  onAccept = { state.acceptChange(change) },
                  productBrandingProvider = productBrandingProvider,
                  keepShortcutText = keepShortcutText,
                  revertShortcutText = revertShortcutText,
                )
              }
            }
          }
        }
      }
    }
    // The trailing divider and spacer are drawn in both collapsed and expanded states, but not
    // when the drawer is empty.
    Divider(
      Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
      thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
    )
    Spacer(Modifier.height(5.dp))
  }
}

/**
 * Lays out the collapse toggle with its count label, followed by the Keep all, Revert all and
 * optional review buttons. The buttons appear only when changesCount is above zero.
 */
@Composable
private fun HeaderRow(
  collapsed: Boolean,
  artifactsCount: Int,
  changesCount: Int,
  onCollapseClick: () -> Unit,
  onAcceptAll: () -> Unit,
  onRejectAll: () -> Unit,
  isChangeReviewEnabled: Boolean,
  isAgentRunning: Boolean,
  onLaunchChangeReview: () -> Unit,
  productBrandingProvider: ProductBrandingProvider,
  acceptAllShortcutText: String,
  rejectAllShortcutText: String,
) {
  // The chevron points down while collapsed to show the drawer can open, and up while expanded.
  val expandCollapseIcon =
    if (collapsed) {
      AllIconsKeys.General.ChevronDown
    } else {
      AllIconsKeys.General.ChevronUp
    }
  val textStyle = JewelTheme.typography.medium
  Row(
    modifier = Modifier.padding(vertical = 1.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Spacer(Modifier.width(6.dp))
    // weight(1f) lets the toggle take all leftover width, and wrapContentWidth(Start) keeps its
    // content at the left. Together they push the action buttons to the right end of the row.
    IconButton(
      onClick = onCollapseClick,
      modifier =
        Modifier.testTag("chat.timeline.content.queryBox.ContextDrawer.collapseToggle")
          .pointerHoverIcon(PointerIcon.Default)
          .weight(1f)
          .wrapContentWidth(Alignment.Start),
    ) {
      Row(
        modifier = Modifier.padding(start = 6.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // The label pluralizes each count. For example, 1 artifact and 3 files give "Changes (1
        // artifact, 3 files)", 0 and 1 give "Changes (1 file)", and 2 and 0 give "Changes (2
        // artifacts)".
        val text = buildString {
          append("Changes (")
          if (artifactsCount > 0) {
            append("$artifactsCount artifact")
            if (artifactsCount > 1) {
              append("s")
            }
          }
          if (changesCount > 0) {
            // The comma separator is added only when an artifact part was already written.
            if (artifactsCount > 0) {
              append(", ")
            }
            append("$changesCount file")
            if (changesCount > 1) {
              append("s")
            }
          }
          append(")")
        }
        Text(
          modifier = Modifier.testTag("chat.timeline.content.queryBox.ContextDrawer.header"),
          text = text,
          color = JewelTheme.globalColors.text.info,
          overflow = TextOverflow.Ellipsis,
          style = textStyle,
        )
        Spacer(Modifier.width(4.dp))
        Icon(
          key = expandCollapseIcon,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
        )
      }
    }
    Spacer(Modifier.width(5.dp))
    // With artifacts but no file changes, the header shows only the label and toggle, with no
    // action buttons.
    if (changesCount > 0) {
      // The compact style is shared by both header buttons.
      val compactButtonStyle = rememberCompactButtonStyle()
      Tooltip(
        tooltip = {
          Text(
            acceptAllShortcutText,
            color = JewelTheme.globalColors.text.info,
          )
        }
      ) {
        OutlinedButton(
          onClick = onAcceptAll,
          modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true),
          style = compactButtonStyle,
        ) {
          Text(productBrandingProvider.diffKeepAll, style = textStyle)
        }
      }
      Spacer(Modifier.width(5.dp))
      Tooltip(
        tooltip = {
          Text(
            rejectAllShortcutText,
            color = JewelTheme.globalColors.text.info,
          )
        }
      ) {
        OutlinedButton(
          onClick = onRejectAll,
          modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true),
          style = compactButtonStyle,
        ) {
          Text(productBrandingProvider.diffRevertAll, style = textStyle)
        }
      }
      // The review button exists only when the state enables change review. While the agent runs,
      // the button is disabled and its tooltip switches to the unavailable message.
      if (isChangeReviewEnabled) {
        Spacer(Modifier.width(5.dp))
        val reviewTooltip =
          if (isAgentRunning) {
            productBrandingProvider.diffAiChangeReviewUnavailableWhileRunning
          } else {
            productBrandingProvider.diffAiChangeReview
          }
        Tooltip(
          tooltip = { Text(reviewTooltip, color = JewelTheme.globalColors.text.info) }
        ) {
          IconActionButton(
            SmlIconsCompose.changeReview,
            reviewTooltip,
            onLaunchChangeReview,
            enabled = !isAgentRunning,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true),
          )
        }
      }
      Spacer(Modifier.width(6.dp))
    }
  }
}

/**
 * Draws one artifact as a link row that is highlighted with a rounded background while hovered or
 * focused. The row is focusable through the same interaction source, so keyboard focus also lights
 * it up.
 */
@Composable
private fun ArtifactRow(
  icon: IconKey,
  name: String,
  path: String,
  onClick: () -> Unit,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val focused by interactionSource.collectIsFocusedAsState()
  val modifier =
    Modifier.run {
      val base =
        hoverable(interactionSource)
          .focusable(interactionSource = interactionSource)
          .fillMaxWidth()
          .padding(horizontal = 6.dp)
          .defaultMinSize(minHeight = 24.dp)
      // The highlight is added conditionally, so an idle row has no background at all.
      if (focused || hovered) {
        base.background(JewelTheme.iconButtonStyle.colors.backgroundHovered, RoundedCornerShape(4.dp))
      } else {
        base
      }
    }
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
    Spacer(Modifier.width(14.dp))
    Icon(key = icon, contentDescription = "")
    Spacer(Modifier.width(6.dp))
    Tooltip(tooltip = { Text(path) }) {
      val linkStyle = JewelTheme.linkStyle
      val linkColor = JewelTheme.globalColors.text.normal
      // All six link color states are set to the normal text color, so the link keeps one color
      // whether idle, hovered, pressed, visited, focused or disabled.
      Link(
        name,
        onClick,
        textStyle = JewelTheme.typography.medium,
        style =
          LinkStyle(
            LinkColors(linkColor, linkColor, linkColor, linkColor, linkColor, linkColor),
            linkStyle.metrics,
            linkStyle.icons,
            linkStyle.underlineBehavior,
          ),
      )
    }
  }
}

/**
 * Draws one file change with an optional file icon, a colored name, a line-count summary and
 * hover-only keep and revert buttons. isSelected is received but does not change how the row
 * looks.
 */
@Composable
private fun FileChangeRow(
  change: AgentChangesDrawerState.AgentChange,
  isSelected: Boolean,
  onClick: () -> Unit,
  onRollback: () -> Unit,
  onAccept: () -> Unit,
  productBrandingProvider: ProductBrandingProvider,
  keepShortcutText: String,
  revertShortcutText: String,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val focused by interactionSource.collectIsFocusedAsState()
  val modifier =
    Modifier.run {
      // Unlike ArtifactRow, this modifier has no focusable using the interaction source, so only
      // hover drives the highlight here.
      val base =
        hoverable(interactionSource)
          .fillMaxWidth()
          .padding(horizontal = 6.dp)
          .defaultMinSize(minHeight = 24.dp)
      if (focused || hovered) {
        base.background(
          JewelTheme.iconButtonStyle.colors.backgroundHovered,
          RoundedCornerShape(4.dp),
        )
      } else {
        base
      }
    }
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
    Spacer(Modifier.width(12.dp))
    change.fileIcon?.let {
      KnownIcon(
        it,
        modifier = Modifier.size(16.dp),
      )
      Spacer(Modifier.width(6.dp))
    }
    Tooltip(tooltip = { Text(change.displayPath) }) {
      // A deleted file is shown as plain text in the removal color with no click action. Other
      // changes become links that call onClick.
      if (change.isDeletion) {
        Text(
          text = change.displayName,
          color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
          style = JewelTheme.typography.medium,
        )
      } else {
        // The link is colored by change kind: new files use the addition color, and existing files
        // use the modified color.
        val linkColor =
          if (change.isNewFile) {
            StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus
          } else {
            StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffModified
          }
        val linkStyle = JewelTheme.linkStyle
        Link(
          change.displayName,
          onClick,
          textStyle = JewelTheme.typography.medium,
          style =
            LinkStyle(
              LinkColors(linkColor, linkColor, linkColor, linkColor, linkColor, linkColor),
              linkStyle.metrics,
              linkStyle.icons,
              linkStyle.underlineBehavior,
            ),
        )
      }
    }
    Spacer(Modifier.width(8.dp))
    // For example, 4 removed and 10 added lines show "-4 +10", trimmed to one line with an
    // ellipsis.
    val summary = buildDiffSummaryAnnotatedString(change.minus, change.plus)
    Text(summary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = JewelTheme.typography.medium)
    // The weighted spacer pushes the action buttons to the row's right edge.
    Spacer(Modifier.weight(1f))
    // The keep and revert buttons exist only while the pointer is over the row, so they take no
    // space otherwise.
    if (hovered) {
      IconActionButton(
        AllIconsKeys.Actions.Checked,
        productBrandingProvider.diffKeepChange,
        onAccept,
        iconClass = AllIconsKeys.Actions.Checked.iconClass,
        tooltip = {
          Text(
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = false),
            text =
              if (keepShortcutText.isNotEmpty()) {
                "${productBrandingProvider.diffKeepChange} ($keepShortcutText)"
              } else {
                productBrandingProvider.diffKeepChange
              },
          )
        },
      )
      Spacer(Modifier.width(5.dp))
      IconActionButton(
        AllIconsKeys.Actions.Rollback,
        productBrandingProvider.diffRevertChange,
        onRollback,
        iconClass = AllIconsKeys.Actions.Rollback.iconClass,
        tooltip = {
          Text(
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = false),
            text =
              if (revertShortcutText.isNotEmpty()) {
                "${productBrandingProvider.diffRevertChange} ($revertShortcutText)"
              } else {
                productBrandingProvider.diffRevertChange
              },
          )
        },
      )
      Spacer(Modifier.width(8.dp))
    }
  }
}

/**
 * Builds a shorter outlined button from the theme style, with 8dp by 2dp padding and a 24dp
 * minimum height. It keeps the theme's corner size, minimum width, border and focus outline.
 */
@Composable
private fun rememberCompactButtonStyle(): ButtonStyle {
  val baseStyle = JewelTheme.outlinedButtonStyle
  val metrics = baseStyle.metrics
  val compactMetrics =
    remember(metrics) {
      ButtonMetrics(
        metrics.cornerSize,
        PaddingValues(horizontal = 8.dp, vertical = 2.dp),
        DpSize(metrics.minSize.width, 24.dp),
        metrics.borderWidth,
        metrics.focusOutlineExpand,
      )
    }
  return remember(baseStyle, compactMetrics) {
    ButtonStyle(baseStyle.colors, compactMetrics, baseStyle.focusOutlineAlignment)
  }
}

/**
 * Returns a colored, semibold "-minus +plus" string that skips any count that is zero or below.
 * For example, (3, 5) gives "-3 +5", (0, 2) gives "+2", and (0, 0) gives an empty string.
 */
@Composable
fun buildDiffSummaryAnnotatedString(minus: Int, plus: Int): AnnotatedString = buildAnnotatedString {
  if (minus > 0) {
    withStyle(
      SpanStyle(
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("-$minus")
    }
  }
  // The space is added only when both parts are present, so a single count never has a stray
  // leading or trailing space.
  if (minus > 0 && plus > 0) {
    append(" ")
  }
  if (plus > 0) {
    withStyle(
      SpanStyle(
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("+$plus")
    }
  }
}
