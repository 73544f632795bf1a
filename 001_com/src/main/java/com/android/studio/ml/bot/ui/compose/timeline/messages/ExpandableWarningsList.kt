/*
 * Renders the code-critic issues for one chat-timeline message. It draws nothing when all three
 * lists are empty, a single icon-and-text row when there is exactly one issue, and otherwise a
 * toggle header above a collapsible list. The overload that takes a nullable list and an approval
 * status builds the header text, treats every issue as introduced, and then calls the three-list
 * version. The collapsed flag is held with rememberSaveable in the three-list function.
 * ExpandButton reports changes to it through a callback, and IssuesCollapsibleList reads it to
 * show or hide the rows.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.google.studiobot.agentsdk.tools.CriticSeverity
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.ToggleableIconButton
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * A summary widget that displays a header (e.g., "3 warnings found") and lets the user expand the
 * full list of issues. A single issue is shown as one compact row instead.
 */
@Composable
fun ExpandableWarningsList(
  summaryText: String,
  introduced: List<CriticIssue>,
  modifier: Modifier = Modifier,
  fixed: List<CriticIssue> = emptyList(),
  stillPresent: List<CriticIssue> = emptyList(),
) {
  // This early return means an empty input adds no Column, padding or spacing to the timeline.
  if (introduced.isEmpty() && fixed.isEmpty() && stillPresent.isEmpty()) return

  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .padding(start = 16.dp, bottom = 4.dp)
        .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    val totalIssues = introduced.size + fixed.size + stillPresent.size
    // A total of zero cannot reach this point because of the early return, so the else-if branch
    // covers every count of two or more.
    if (totalIssues == 1) {
      val criticIssue: CriticIssue
      val issueType: IssueType

      // The lists are checked in the order introduced, fixed, then still present. Since the total
      // is one, only one list is non-empty, and its index 0 is the only issue.
      when {
        introduced.isNotEmpty() -> {
          criticIssue = introduced[0]
          issueType = IssueType.INTRODUCED
        }
        fixed.isNotEmpty() -> {
          criticIssue = fixed[0]
          issueType = IssueType.FIXED
        }
        else -> {
          criticIssue = stillPresent[0]
          issueType = IssueType.STILL_PRESENT
        }
      }
      SingleIssue(criticIssue, issueType)
    } else if (totalIssues > 1) {
      // The list starts collapsed, and rememberSaveable keeps the user's choice across
      // recomposition and saved-state restoration.
      var isCollapsed by rememberSaveable { mutableStateOf(true) }
      // DisableSelection keeps the header's summary text out of any enclosing text selection.
      DisableSelection {
        // Only the introduced issues are passed here, so the header icon ignores fixed and
        // still-present issues. For example, two fixed issues and no introduced ones give the note
        // icon.
        ExpandButton(
          collapsed = isCollapsed,
          summaryText = summaryText,
          introduced = introduced,
          onCollapsedChange = { isCollapsed = it },
        )
      }

      IssuesCollapsibleList(isCollapsed, introduced, fixed, stillPresent)
    }
  }
}

@Composable
fun ExpandableWarningsList(
  issues: List<CriticIssue>?,
  approvalStatus: UserApprovalProvider.ApprovalStatus,
  modifier: Modifier = Modifier,
) {
  // A null list becomes empty. The other overload then returns early, although the header text is
  // still computed first.
  val issueList = issues ?: emptyList()
  val summaryText = CriticIssueSummaryUtils.getHeaderText(issueList, null, null, approvalStatus)

  // Every issue is reported as introduced, so this path never shows fixed or still-present rows.
  ExpandableWarningsList(
    summaryText = summaryText,
    introduced = issueList,
    modifier = modifier,
    fixed = emptyList(),
    stillPresent = emptyList(),
  )
}

/**
 * The state of a critic issue.
 *
 * - INTRODUCED, a newly found issue.
 * - FIXED, an issue that has been fixed.
 * - STILL_PRESENT, an issue that is still present.
 */
private enum class IssueType {
  INTRODUCED,
  FIXED,
  STILL_PRESENT,
}

/** A compact, non-expandable row for when there is only a single issue to display. */
@Composable
private fun SingleIssue(criticIssue: CriticIssue, type: IssueType) {
  Row(
    modifier = Modifier.padding(vertical = 4.dp, horizontal = 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    val severity = criticIssue.severity
    // Fixed issues get a check mark and still-present issues a note. An introduced issue gets the
    // error icon only for ERROR severity and the warning icon for any other severity.
    val iconKey =
      when (type) {
        IssueType.FIXED -> AllIconsKeys.Actions.Checked
        IssueType.STILL_PRESENT -> AllIconsKeys.General.Note
        IssueType.INTRODUCED ->
          if (severity == CriticSeverity.ERROR) AllIconsKeys.Nodes.ErrorIntroduction
          else AllIconsKeys.General.Warning
      }
    val contentDescription =
      when (type) {
        IssueType.FIXED -> "Fixed"
        IssueType.STILL_PRESENT -> "Still present"
        IssueType.INTRODUCED -> if (severity == CriticSeverity.ERROR) "Error" else "Warning"
      }

    Icon(key = iconKey, contentDescription = contentDescription, modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(4.dp))
    val prefix =
      when (type) {
        IssueType.FIXED -> "Fixed: "
        IssueType.STILL_PRESENT -> "Still present: "
        IssueType.INTRODUCED -> if (severity == CriticSeverity.ERROR) "New error: " else "New warning: "
      }
    val text =
      if (criticIssue.line > 0) {
        "${prefix}Line ${criticIssue.line}: ${criticIssue.description}"
      } else {
        "$prefix${criticIssue.description}"
      }
    // Unlike IssueRow, this Text sets no maxLines or overflow, so a long description wraps instead
    // of being cut off.
    Text(
      text = text,
      color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
      style = JewelTheme.typography.small,
    )
  }
}

/**
 * The toggle button for expanding and collapsing the issues list.
 *
 * Clicking the button switches between the "expanded" and "collapsed" states. It displays the
 * [summaryText], which is the result of [CriticIssueSummaryUtils.getHeaderText].
 */
@Composable
private fun ExpandButton(
  collapsed: Boolean,
  summaryText: String,
  introduced: List<CriticIssue>,
  onCollapsedChange: (Boolean) -> Unit,
) {
  val criticIssues = introduced
  // Any severity other than ERROR counts as a warning, so warningCount is the remainder. For
  // example, three issues with one error give errorCount 1 and warningCount 2.
  val errorCount = criticIssues.count { it.severity == CriticSeverity.ERROR }
  val warningCount = criticIssues.size - errorCount

  ToggleableIconButton(
    checked = !collapsed,
    onCheckedChange = remember(collapsed, onCollapsedChange) { { _: Boolean -> onCollapsedChange(!collapsed) } },
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 4.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      val iconKey =
        when {
          // Errors take priority over warnings. The note icon appears only when the introduced
          // list is empty.
          errorCount > 0 -> AllIconsKeys.Nodes.ErrorIntroduction
          warningCount > 0 -> AllIconsKeys.General.Warning
          else -> AllIconsKeys.General.Note
        }
      Icon(key = iconKey, contentDescription = "Issues", modifier = Modifier.size(14.dp))
      Spacer(modifier = Modifier.width(4.dp))
      // A collapsed header uses the tool foreground color and an expanded one uses the normal text
      // color. The text stays on one line and ends in an ellipsis if it is too long.
      Text(
        text = summaryText,
        color =
          if (collapsed) StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
          else JewelTheme.globalColors.text.normal,
        style = JewelTheme.typography.small,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
      )
    }
  }
}

/**
 * Renders a collapsible list of critic issues using [CollapsibleContent].
 *
 * @param isCollapsed Whether the list is currently collapsed.
 * @param introduced List of newly found issues.
 * @param fixed List of fixed issues.
 * @param stillPresent List of issues that are still present.
 */
@Composable
private fun IssuesCollapsibleList(
  isCollapsed: Boolean,
  introduced: List<CriticIssue>,
  fixed: List<CriticIssue>,
  stillPresent: List<CriticIssue>,
) {
  CollapsibleContent(isCollapsed) {
    // The rows reuse the tight item spacing of Jewel's unordered markdown list style, so this list
    // is spaced like rendered markdown bullet lists.
    val unorderedListStyle = JewelTheme.markdownStyling.list.unordered
    Column(
      modifier = Modifier.fillMaxWidth().padding(8.dp),
      verticalArrangement = Arrangement.spacedBy(unorderedListStyle.itemVerticalSpacingTight),
      horizontalAlignment = Alignment.Start,
    ) {
      // Rows are emitted group by group in the order introduced, fixed, still present, and each
      // group keeps its input order.
      introduced.forEach { issue ->
        val severity = issue.severity
        val iconKey =
          if (severity == CriticSeverity.ERROR) AllIconsKeys.Nodes.ErrorIntroduction
          else AllIconsKeys.General.Warning
        val contentDescription = if (severity == CriticSeverity.ERROR) "Error" else "Warning"
        val text =
          if (issue.line > 0) {
            "Line ${issue.line}: ${issue.description}"
          } else {
            issue.description
          }

        IssueRow(icon = iconKey, iconContentDescription = contentDescription, text = text)
      }

      fixed.forEach { issue ->
        val text =
          if (issue.line > 0) {
            "Fixed line ${issue.line}: ${issue.description}"
          } else {
            "Fixed: ${issue.description}"
          }
        IssueRow(
          icon = AllIconsKeys.Actions.Checked,
          iconContentDescription = "Fixed",
          text = text,
        )
      }

      stillPresent.forEach { issue ->
        val text =
          if (issue.line > 0) {
            "Still present on line ${issue.line}: ${issue.description}"
          } else {
            "Still present: ${issue.description}"
          }
        IssueRow(
          icon = AllIconsKeys.General.Note,
          iconContentDescription = "Still present",
          text = text,
        )
      }
    }
  }
}

/**
 * A single row in the critic issues list, displaying an icon and the issue text.
 *
 * @param icon The IntelliJ icon to display for the issue.
 * @param iconContentDescription Accessibility description for the icon.
 * @param text The issue description to display.
 * @param modifier Optional modifier for the row.
 */
@Composable
private fun IssueRow(
  icon: IconKey,
  iconContentDescription: String,
  text: String,
  modifier: Modifier = Modifier,
) {
  // Despite the variable's name, this is the plain small typography with no weight change applied.
  val strongSmall = JewelTheme.typography.small
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(key = icon, contentDescription = iconContentDescription, modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(4.dp))
    // The text is kept to one line and ends in an ellipsis, so long descriptions are cut off
    // rather than wrapped. No color is passed, so the Text default applies.
    Text(
      text = text,
      style = strongSmall,
      overflow = TextOverflow.Ellipsis,
      softWrap = false,
      maxLines = 1,
    )
  }
}
