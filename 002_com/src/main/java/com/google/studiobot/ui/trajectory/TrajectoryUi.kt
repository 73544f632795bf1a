/*
 * Picks one screen per TrajectoryUiState variant and reports every user action upward through
 * onEvent. The Timeline variant can sit beside a nested editor and stacks a top bar, the
 * conversation content, optional cards and banners, the task progress UI, the input area and a
 * footer. Timeline keeps three saveable values: the expanded flag, the sidebar width and the width
 * added on expand. The progress sidebar, the status bar and a state-watching effect all read and
 * write them, so every ResizeToolWindow that widens the window is matched by one that narrows it
 * by the same amount.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.NestedEditorUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import com.google.studiobot.ui.progressui.ProgressUiState
import com.google.studiobot.ui.progressui.ProgressUiSidebarWrapper
import com.google.studiobot.ui.progressui.ProgressUiStatusBarWrapper
import com.google.studiobot.ui.querybox.UserInputArea
import com.google.studiobot.ui.trajectory.onboarding.AcpPromotionCard
import com.google.studiobot.ui.trajectory.onboarding.AgentSelectionScreen

@Composable
fun TrajectoryUi(
  state: TrajectoryUiState,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer:
    @Composable
    (chatId: String) -> Unit,
  modifier: Modifier = Modifier,
  nestedEditor: @Composable () -> Unit = {},
) {
  // Every branch hands the caller's modifier to the screen it shows, except the split layout,
  // where the outer Row takes it and each half gets its own weight.
  when (state) {
    is TrajectoryUiState.Initializing -> {
      Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BotCircularProgressIndicator()
      }
    }
    is TrajectoryUiState.AgentSelection -> {
      AgentSelectionScreen(state.cardState, onEvent, modifier = modifier)
    }
    is TrajectoryUiState.Timeline -> {
      val nestedEditorState = state.nestedEditorUiState
      // Only an Open nested editor splits the screen. Any other nested editor state shows the
      // timeline alone with the full modifier.
      if (nestedEditorState is NestedEditorUiState.Open) {
        // The open file takes the left half, the conversation the right.
        Row(modifier.fillMaxSize()) {
          // Both halves use weight 1f, so each gets half of the row's width.
          NestedEditorPanel(nestedEditorState, onEvent, Modifier.weight(1f), nestedEditor)
          Timeline(state, toolPresenterStore, onEvent, changesDrawer, Modifier.weight(1f))
        }
      } else {
        Timeline(state, toolPresenterStore, onEvent, changesDrawer, modifier)
      }
    }
    is TrajectoryUiState.Onboarding -> {
      OnboardingScreen(state.onboardingUiState, onEvent, modifier = modifier)
    }
    is TrajectoryUiState.ContextApproval -> {
      ContextApprovalScreen(state, onEvent, modifier = modifier)
    }
    is TrajectoryUiState.ConversationStoreLocked -> {
      LockedScreen(onEvent, modifier = modifier)
    }
  }
}

@Composable
private fun Timeline(
  timeline: TrajectoryUiState.Timeline,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable (chatId: String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The requester is remembered so the same instance survives recomposition. UserInputArea gets
  // it, so focus lands in the query box.
  val focusRequester = remember { FocusRequester() }
  // Keying on focusRequestCount as well as the conversation id lets the state request focus again
  // for the same conversation just by bumping the count.
  LaunchedEffect(timeline.timelineState.selectedConversationId, timeline.timelineState.focusRequestCount) {
    focusRequester.requestFocus()
  }

  val conversationId = timeline.timelineState.selectedConversationId
  val isGenerating = timeline.timelineState.isGenerating
  if (conversationId != null) {
    // Keyed on both the id and isGenerating. ConversationPresented fires when an idle conversation
    // is selected and again when generation ends (true to false). It never fires while generating.
    LaunchedEffect(conversationId, isGenerating) {
      if (!isGenerating) {
        onEvent(TrajectoryEvent.ConversationPresented(conversationId))
      }
    }
  }

  // Starts collapsed. The sidebar, the status bar and the effect below all share this flag, so a
  // toggle in one view shows in the other.
  var isProgressUiExpanded by rememberSaveable { mutableStateOf(false) }
  // Saved across recomposition and restore. The width added on expand is kept separately so that
  // the width subtracted on collapse matches it, even after the user resizes the sidebar in between.
  var progressUiWidth by rememberSaveable { mutableStateOf(300.dp) }
  // Holds the dp value as an Int, for example 300 for 300.dp. It is only read to collapse, which
  // needs an earlier expand that set it.
  var expandedAddedWidth by rememberSaveable { mutableStateOf(0) }

  // Runs only when progressUiState changes. If progress stops being Active while expanded, this
  // collapses and narrows the window by the stored width, so the window does not stay wider after
  // the progress UI goes away.
  LaunchedEffect(timeline.progressUiState) {
    if (timeline.progressUiState !is ProgressUiState.Active) {
      if (isProgressUiExpanded) {
        isProgressUiExpanded = false
        onEvent(TrajectoryEvent.ResizeToolWindow(-expandedAddedWidth))
      }
    }
  }

  Column(modifier = modifier.fillMaxSize().testTag("trajectory.timeline")) {
    TopBar(timeline.topBarState, onEvent)
    Spacer(Modifier.height(8.dp))
    // Sets a 300.dp minimum width for the sidebar plus the main column.
    Row(modifier = modifier.widthIn(min = 300.dp).fillMaxHeight()) {
      val activeProgressUi =
        timeline.progressUiState as? ProgressUiState.Active
      // Both progress views need this flag and an Active progress state. Otherwise neither is
      // shown, and the effect above handles any collapse still owed.
      val isTaskProgressUiEnabled = LocalStudioBotFlags.current.isTaskProgressUiEnabled()
      if (isTaskProgressUiEnabled && activeProgressUi != null) {
        ProgressUiSidebarWrapper(
          summary = activeProgressUi.summary,
          currentTimeMillis = activeProgressUi.currentTimeMillis,
          isExpanded = isProgressUiExpanded,
          onExpandedChange = { expanded ->
            if (isProgressUiExpanded != expanded) {
              // The flag flips before the resize event, and only when the value actually changes,
              // so repeated callbacks with the same value never resize the window twice. Expand
              // adds progressUiWidth and collapse subtracts the width expand added, e.g. +300 then
              // -300 at the default width.
              isProgressUiExpanded = expanded
              // The width is captured at expand time, and toInt drops the fraction, so 300.7.dp
              // adds 300. A later resize then cannot change what collapse subtracts.
              if (expanded) expandedAddedWidth = progressUiWidth.value.toInt()
              onEvent(
                TrajectoryEvent.ResizeToolWindow(
                  if (expanded) expandedAddedWidth
                  else -expandedAddedWidth,
                )
              )
            }
          },
          width = progressUiWidth,
          onWidthChange = { progressUiWidth = it },
        )
      }
      // Weight 1f gives this column all the width the sidebar leaves.
      Column(modifier = Modifier.weight(1F).fillMaxHeight()) {
        // Weight 1f lets the content fill whatever height the cards, banners, input area and
        // footer below leave. Plain query text is wrapped into SubmitQuery before it reaches
        // onEvent.
        Content(timeline, toolPresenterStore, { onEvent(TrajectoryEvent.SubmitQuery(it)) }, onEvent, Modifier.weight(1f))
        if (timeline.acpPromotionState != null) {
          AcpPromotionCard(
            state = timeline.acpPromotionState,
            onEvent = onEvent,
            modifier =
              Modifier
                .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
          )
        }
        // One banner per entry, in list order. An empty list shows none.
        timeline.banners.forEach { banner ->
          Banner(
            bannerState = banner,
            onEvent = onEvent,
            modifier =
              Modifier
                .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
          )
        }
        if (isTaskProgressUiEnabled && activeProgressUi != null) {
          ProgressUiStatusBarWrapper(
            summary = activeProgressUi.summary,
            currentTimeMillis = activeProgressUi.currentTimeMillis,
            isExpanded = isProgressUiExpanded,
            onExpandedChange = { expanded ->
              if (isProgressUiExpanded != expanded) {
                // Same toggle rule as the sidebar. Because both views write the same flag, a
                // repeat toggle from the other view with the same value sends no second resize.
                isProgressUiExpanded = expanded
                if (expanded) expandedAddedWidth = progressUiWidth.value.toInt()
                onEvent(
                  TrajectoryEvent.ResizeToolWindow(
                    if (expanded) expandedAddedWidth
                    else -expandedAddedWidth,
                  )
                )
              }
            },
            onClose = {
              if (isProgressUiExpanded) {
                // Collapsing first narrows the window by the stored width before DismissProgressUi
                // is sent. If the panel is already collapsed, only the dismiss event goes out.
                isProgressUiExpanded = false
                onEvent(TrajectoryEvent.ResizeToolWindow(-expandedAddedWidth))
              }
              onEvent(TrajectoryEvent.DismissProgressUi)
            },
            modifier =
              Modifier
                .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
          )
        }
        UserInputArea(
          queryBoxState = timeline.queryBoxState,
          userInputAreaUiState = timeline.userInputAreaUiState,
          modelPickerState = timeline.modelPickerState,
          acpConfigOptionsState = timeline.acpConfigOptionsState,
          permissionModeUiState = timeline.permissionModeUiState,
          isGenerating = timeline.timelineState.isGenerating,
          enabled = timeline.isEnabled,
          focusRequester = focusRequester,
          onEvent = onEvent,
          changesDrawer = {
            timeline.timelineState.selectedConversationId?.let {
              // When no conversation is selected, the drawer slot renders nothing.
              changesDrawer(it)
            }
          },
          isSubmitEnabled = timeline.isSubmitEnabled,
          modifier =
            Modifier
              .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
              .align(Alignment.CenterHorizontally)
              .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
        )

        // The footer row is at least 18.dp tall even when the badge and context usage draw little
        // or nothing.
        val minHeight = 18.dp

        val modifier1 =
          Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
            .align(Alignment.CenterHorizontally)
            .heightIn(min = minHeight)
        // Adds 12.dp of horizontal inset inside the same width cap and centring as modifier1.
        val modifier2 =
          modifier1.padding(
            horizontal = 12.dp,
          )

        // The badge box takes all free width through weight 1f, so the context usage display is
        // pushed to the right edge.
        Row(
          modifier = modifier2,
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Model tier badge.
          Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            TierBadgeTooltip(timeline.tierBadgeUiState, onEvent = onEvent)
          }
          // Right-aligned context usage.
          ContextUsageDisplayContainer(
            state = timeline.contextUsageState,
            onCompress = { onEvent(TrajectoryEvent.Compress) },
          )
        }
        // Keeps 8.dp between the footer and the bottom, matching the gap under the top bar.
        Spacer(Modifier.height(8.dp))
      }
    }
  }
}
