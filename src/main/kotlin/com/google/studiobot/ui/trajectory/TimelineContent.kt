package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.components.localProject
import com.android.studio.ml.bot.ui.compose.timeline.FloatingScrollToolbar
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.controller.Banner
import com.google.studiobot.ui.BannerType
import com.google.studiobot.ui.ContextUsageState
import com.google.studiobot.ui.EmptyStateUiState
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import kotlinx.coroutines.launch

/** The conversation: its items in order, or the empty state; it follows the newest item, and a pill below it scrolls back there. */
@Composable
internal fun Content(
  timeline: TrajectoryUiState.Timeline,
  toolPresenterStore: ToolPresenterStore,
  onSubmit: (String) -> Unit,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  val state = timeline.timelineState
  val items = state.items
  Column(modifier.fillMaxWidth().testTag(LayoutTags.Timeline.Content.root), horizontalAlignment = Alignment.CenterHorizontally) {
    val emptyState = state.emptyState
    if (items.isEmpty() && emptyState != null) {
      EmptyState(emptyState, onSubmit, Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth).padding(24.dp))
      return@Column
    }
    val listState = rememberLazyListState()
    val last = items.lastOrNull()
    LaunchedEffect(items.size) {
      if (items.isNotEmpty()) listState.scrollToItem(items.lastIndex, Int.MAX_VALUE)
    }
    // While the end shows, it stays in view when the newest card grows or the view shrinks (a permission box in place of the
    // query box): these leave the first shown item where it was. Scrolling up moves it, and leaves the end until it shows again.
    LaunchedEffect(listState) {
      var following = true
      var shown = 0 to 0
      snapshotFlow { Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, listState.canScrollForward) }.collect { (index, offset, more) ->
        if (!more) following = true
        else if (index to offset != shown) following = false
        else if (following) listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1, Int.MAX_VALUE)
        shown = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
      }
    }
    LazyColumn(
      state = listState,
      modifier = Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth).fillMaxSize().weight(1f).testTag(LayoutTags.Timeline.Content.History.root),
      contentPadding = StudioBotComposeUi.Timeline.History.contentPadding,
    ) {
      items(items, key = { it.key }) { item ->
        when (item) {
          is TimelineItemUiState.UserQuery ->
            UserQueryRenderer(
              item,
              onEdit = { onSubmit(it) },
              onReferenceClick = { onEvent(TrajectoryEvent.OpenReference(it)) },
              onImageClick = { onEvent(TrajectoryEvent.OpenImageAttachmentPreview(it)) },
              onEvent = onEvent,
            )
          is TimelineItemUiState.ModelResponse -> ModelResponse(item, onEvent)
          is TimelineItemUiState.ToolCall -> ToolCallCard(item, toolPresenterStore)
          is TimelineItemUiState.Error -> InlineErrorBanner(Modifier.fillMaxWidth().padding(vertical = 8.dp)) { Text(item.message) }
        }
      }
      if (state.isGenerating && last !is TimelineItemUiState.ModelResponse) {
        item(key = "footerLoading") {
          InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.generating"), Modifier.padding(8.dp).testTag(LayoutTags.Timeline.Content.History.footerLoading))
        }
      }
    }
    if (listState.canScrollForward) {
      val scope = rememberCoroutineScope()
      FloatingScrollToolbar(
        V2Bundle.message("sml.studiobot.v2.trajectory.scrollToBottom"),
        onClick = { scope.launch { listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1, Int.MAX_VALUE) } },
        modifier = Modifier.padding(8.dp),
      )
    }
  }
}

@Composable
private fun EmptyState(state: EmptyStateUiState, onSubmit: (String) -> Unit, modifier: Modifier) {
  Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    state.userName?.let { Text(V2Bundle.message("sml.studiobot.v2.trajectory.emptyState.hello", it), style = JewelTheme.defaultTextStyle, fontWeight = FontWeight.Bold) }
    Text(state.greeting, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("trajectory.timeline.content.emptyState"))
    state.suggestedQueries.forEach { query ->
      OutlinedButton(onClick = { onSubmit(query) }, modifier = Modifier.testTag("trajectory.timeline.content.sampleQuery")) { Text(query) }
    }
  }
}

@Composable
private fun ModelResponse(item: TimelineItemUiState.ModelResponse, onEvent: (TrajectoryEvent) -> Unit) {
  Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
    item.thought?.let { thought ->
      var collapsed by rememberSaveable { mutableStateOf(true) }
      ActionButton(onClick = { collapsed = !collapsed }) {
        InfoText(V2Bundle.message(if (item.isStreaming && item.markdown.isEmpty()) "sml.studiobot.v2.trajectory.thinking" else "sml.studiobot.v2.trajectory.thought"))
      }
      CollapsibleContent(collapsed = collapsed) {
        InfoText(thought, Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp))
      }
    }
    if (item.markdown.isNotEmpty()) {
      StudioBotMarkdown(item.markdown, Modifier.fillMaxWidth().testTag("trajectory.timeline.content.history.modelResponse"), onUrlClick = { onEvent(TrajectoryEvent.OpenUrl(it)) })
    }
  }
}

/** A tool call: the card of the renderer that claims its payload, or a plain card with its arguments and answer. */
@Composable
private fun ToolCallCard(item: TimelineItemUiState.ToolCall, toolPresenterStore: ToolPresenterStore) {
  val modifier = Modifier.padding(vertical = 4.dp).testTag("trajectory.timeline.content.history.toolCall.${item.toolName}")
  val card = toolPresenterStore.cards.collectAsState().value[item.key]
  val presenter = card?.presenter
  if (presenter != null) {
    val state = presenter.uiState.collectAsState().value
    if (state != null) return CustomToolUi(state, presenter, modifier)
  } else if (card?.controller != null) {
    return CompositionLocalProvider(localProject provides toolPresenterStore.project) {
      @Suppress("DEPRECATION")
      Box(modifier) { card.renderer.Render(card.payload, card.controller) }
    }
  }
  SimpleToolCallUi(
    iconAndTitle = { collapsed -> ToolIconAndTitle(icon = AllIconsKeys.Actions.Execute, title = item.toolName, collapsed = collapsed) },
    modifier = modifier,
    secondaryText = {
      val status = if (item.status == StepStatus.WAITING_FOR_USER) "waitingForUser" else item.status.name.lowercase()
      InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.toolCall.status.$status"))
    },
  ) {
    Column(Modifier.padding(start = 24.dp, top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(item.args, style = JewelTheme.editorTextStyle)
      item.response?.let { InfoText(it, style = JewelTheme.editorTextStyle) }
    }
  }
}

/** How a user query reads while it is edited, and what saving or cancelling does. */
class MessageEditingState(val isEditable: Boolean, val onSaveEdit: (String) -> Unit, val onCancelEdit: () -> Unit)

/** A user query being edited: saving sends the edited text as a new query. */
@Composable
internal fun EditableUserQuery(item: TimelineItemUiState.UserQuery, modifier: Modifier = Modifier, editingState: MessageEditingState) {
  val text = rememberTextFieldState(item.text)
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    TextArea(text, Modifier.fillMaxWidth().testTag(LayoutTags.Timeline.Content.History.editInput), enabled = editingState.isEditable)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton(onClick = editingState.onCancelEdit, modifier = Modifier.testTag(LayoutTags.Timeline.Content.History.editCancelButton)) {
        Text(V2Bundle.message("sml.studiobot.v2.trajectory.action.cancel"))
      }
      DefaultButton(
        onClick = { editingState.onSaveEdit(text.text.toString()) },
        enabled = text.text.isNotBlank(),
        modifier = Modifier.testTag(LayoutTags.Timeline.Content.History.editUpdateButton),
      ) {
        Text(V2Bundle.message("sml.studiobot.v2.trajectory.action.update"))
      }
    }
  }
}

/** A banner over the query box: its message, its actions and, if it can be dismissed, a close button. */
@Composable
internal fun Banner(bannerState: Banner, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  val content: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(bannerState.message)
      bannerState.actions.forEach { action -> Link(action.statement, onClick = action.onActionListener) }
    }
  }
  val bannerModifier = modifier.testTag("trajectory.timeline.banner.${bannerState.key}")
  if (bannerState.type == BannerType.Error) {
    InlineErrorBanner(bannerModifier, content)
  } else {
    InlineInformationBanner(
      bannerModifier,
      actionIcons = if (bannerState.dismissable) ({ iconAction(AllIconsKeys.Actions.Close, V2Bundle.message("sml.studiobot.v2.trajectory.action.dismiss")) { bannerState.onDismiss() } }) else null,
      content = content,
    )
  }
}

/** The user's tier, with what it means in a tooltip. */
@Composable
internal fun TierBadgeTooltip(state: TierBadgeUiState?, onEvent: (TrajectoryEvent) -> Unit) {
  state ?: return
  Tooltip(tooltip = { Text(state.tooltip) }) {
    Text(
      state.text,
      modifier =
        Modifier.background(StudioBotComposeUi.Timeline.History.TierBadge.backgroundForFree(), RoundedCornerShape(4.dp))
          .padding(horizontal = 6.dp, vertical = 1.dp)
          .testTag(LayoutTags.Timeline.Content.tierBadge),
      color = StudioBotComposeUi.Timeline.History.TierBadge.foreground,
    )
  }
}

/** How many tokens of the model's context the conversation takes. */
@Composable
internal fun ContextUsageDisplayContainer(state: ContextUsageState?, onCompress: () -> Unit) {
  state ?: return
  val text =
    if (state.tokenLimit > 0) V2Bundle.message("sml.studiobot.v2.trajectory.contextUsage.percent", state.usedTokens * 100 / state.tokenLimit)
    else V2Bundle.message("sml.studiobot.v2.trajectory.contextUsage.tokens", state.usedTokens)
  InfoText(text, Modifier.testTag("trajectory.timeline.contextUsage"))
}

/** Another IDE instance holds the project's conversations; the user can try again once it lets go. */
@Composable
internal fun LockedScreen(onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  CenteredMessage(
    V2Bundle.message("sml.studiobot.v2.trajectory.locked.message"),
    V2Bundle.message("sml.studiobot.v2.trajectory.locked.retry"),
    { onEvent(TrajectoryEvent.RetryConversationStore) },
    modifier.testTag("trajectory.locked"),
  )
}

/** The IDE keeps the project's code from the chat until the user agrees. */
@Composable
internal fun ContextApprovalScreen(state: TrajectoryUiState.ContextApproval, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  CenteredMessage(
    V2Bundle.message("sml.studiobot.v2.trajectory.contextApproval.message", state.projectName),
    V2Bundle.message("sml.studiobot.v2.trajectory.contextApproval.approve"),
    { onEvent(TrajectoryEvent.ApproveContext) },
    modifier.testTag("trajectory.contextApproval"),
  )
}

/** No model can answer yet: how to set one up, with links that open the model provider settings. */
@Composable
internal fun OnboardingScreen(state: com.google.studiobot.ui.OnboardingUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  Box(modifier.fillMaxSize().padding(24.dp).testTag("trajectory.onboarding"), contentAlignment = Alignment.Center) {
    StudioBotMarkdown(state.message.markdown, Modifier.widthIn(max = 600.dp), onUrlClick = { onEvent(TrajectoryEvent.OpenUrl(it)) })
  }
}

@Composable
private fun CenteredMessage(message: String, action: String, onAction: () -> Unit, modifier: Modifier) {
  Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text(message)
      Spacer(Modifier.height(12.dp))
      DefaultButton(onClick = onAction) { Text(action) }
    }
  }
}
