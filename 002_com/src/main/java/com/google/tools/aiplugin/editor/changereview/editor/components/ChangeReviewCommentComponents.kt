/*
 * Renders the comment UI of a change review: an inline editor for writing a new comment, a card
 * for each comment thread, and a progress row shown while the agent is answering. The components
 * hold only local UI state, such as draft text, focus and whether a resolved card is expanded.
 * Every change to a thread leaves through the callbacks onSave, onCancel, onSendReply,
 * onResolveThread and onReopenThread, and comes back as a new CommentThread to recompose with.
 * CommentThreadCard picks its layout from the thread status. Both text areas handle shortcuts in
 * preview key handlers, so the keys are seen before the text area inserts characters.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAction
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAuthor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThreadStatus
import icons.SmlIconsCompose
import kotlinx.coroutines.delay
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Composes a bordered, shadowed box with an optional quoted snippet, a multi-line text area and
 * Save/Cancel buttons, and takes focus and scrolls into view when it first enters composition. The
 * text reaches onSave only when it is not blank, and nothing here clears the text after a save.
 */
@Composable
fun ChangeReviewCommentEditor(
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    quotedSnippet: String? = null,
    initialCommentText: String = "",
) {
    // rememberTextFieldState reads initialCommentText only when the state is first created, so a
    // later change to that argument does not replace text already in the field.
    val commentInputState = rememberTextFieldState(initialCommentText)
    val focusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Get the focus manager to move focus between components.
    val focusManager = LocalFocusManager.current

    val shape = RoundedCornerShape(6.dp)

    // Keyed on Unit, this runs once each time the editor enters composition, not on every
    // recomposition. Focus is requested before the suspending bringIntoView call, so the field
    // already has focus while the scroll runs.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        // Bring into view after requesting focus.
        bringIntoViewRequester.bringIntoView()
    }

    // The requester is attached to the whole Column, so bringIntoView scrolls the quoted snippet
    // and the buttons into view together with the text area. Shadow comes before background in the
    // chain, so the shadow is drawn under the panel fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(4.dp, shape)
            .background(JewelTheme.globalColors.panelBackground, shape)
            .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
            .padding(12.dp)
            .bringIntoViewRequester(bringIntoViewRequester),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // isNullOrBlank lets Kotlin smart-cast quotedSnippet to a non-null String for the Text
        // below. A null, empty or whitespace-only snippet renders no quote at all.
        if (!quotedSnippet.isNullOrBlank()) {
            val editorStyle = JewelTheme.editorTextStyle.copy(
                fontSize = 11.sp,
            )

            Text(
                text = quotedSnippet,
                color = JewelTheme.globalColors.text.normal,
                modifier = Modifier.padding(bottom = 8.dp),
                style = editorStyle,
            )
        }

        // onPreviewKeyEvent sees key events before the TextArea does. Returning true consumes the
        // event so the TextArea never acts on it, and false passes it on. Only KeyDown is handled,
        // so KeyUp events of the same keys pass through unchanged.
        TextArea(
            state = commentInputState,
            modifier = Modifier
                .fillMaxWidth()
                .height(70.dp)
                .testTag("ChangeReviewCommentTextArea")
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

                    // Ctrl+Enter and Cmd+Enter both save, covering the Windows/Linux and macOS
                    // modifiers. The event is consumed even when the text is blank, so the
                    // shortcut never inserts a newline. Plain Enter reaches the else branch and
                    // inserts one.
                    if (keyEvent.key == Key.Enter && (keyEvent.isCtrlPressed || keyEvent.isMetaPressed)) {
                        if (commentInputState.text.isNotBlank()) {
                            onSave(commentInputState.text.toString())
                        }
                        return@onPreviewKeyEvent true
                    }

                    when (keyEvent.key) {
                        // Tab is consumed and turned into a focus move, so tab characters cannot
                        // be typed into a comment; Shift+Tab moves backwards.
                        Key.Tab -> {
                            val direction = if (keyEvent.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
                            focusManager.moveFocus(direction)
                            true
                        }

                        // Escape calls onCancel and leaves the text as it is. Whether the draft is
                        // discarded depends on what the caller does with the editor.
                        Key.Escape -> {
                            onCancel()
                            true
                        }

                        else -> false
                    }
                },
            decorationBoxModifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // enabled reads commentInputState.text during composition, so the button recomposes
            // and toggles as the user types. onClick checks again, and the keyboard path checks
            // too, so a blank text is never passed to onSave.
            DefaultButton(
                onClick = { if (commentInputState.text.isNotBlank()) onSave(commentInputState.text.toString()) },
                enabled = commentInputState.text.isNotBlank(), // Disable button if blank
                modifier = Modifier.testTag("SaveCommentButton"),
            ) {
                Text("Save")
            }

            Spacer(modifier = Modifier.width(6.dp))

            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.testTag("CancelCommentButton"),
            ) {
                Text("Cancel")
            }
        }
    }
}

/**
 * Shows one comment thread as a card. RESOLVED gives a collapsible summary with a Reopen button.
 * Any other status gives the full conversation plus either a reply area or a thinking row. Changes
 * are only reported through the callbacks, each given thread.id.
 */
@Composable
fun CommentThreadCard(
    thread: CommentThread,
    onSendReply: (threadId: String, text: String, action: CommentAction) -> Unit,
    onResolveThread: (threadId: String) -> Unit,
    onReopenThread: (threadId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    // Keyed on thread.id, so the flag survives recompositions of the same thread but starts
    // collapsed if a different thread is shown in this slot. It is declared before the status
    // check, so it is kept when the thread is reopened and later resolved again.
    val isResolvedExpanded = remember(thread.id) { mutableStateOf(false) }

    // The layout forks here. remember calls inside each branch last only while that branch is
    // composed, so a status change recreates them.
    if (thread.status == CommentThreadStatus.RESOLVED) {
        // The preview is the first non-blank line of the first comment, trimmed. A first comment
        // of "\n  Looks wrong here\nsecond" gives "Looks wrong here". With no comments or only
        // blank lines it is "". It is recomputed whenever the thread argument is no longer equal
        // to the previous key.
        val previewText = remember(thread) {
            thread.comments.firstOrNull()?.text?.lines()?.firstOrNull { it.isNotBlank() }?.trim() ?: ""
        }
        // The mask is opaque over the first 70% of the width and fades to transparent over the
        // last 30%. With default start and end, the gradient spans the drawn area, so text 200 px
        // wide stays solid up to 140 px and is gone by 200 px. Only its alpha matters, since it is
        // used with DstIn.
        val fadeBrush = remember {
            Brush.horizontalGradient(
                0.0f to Color.Black,
                0.7f to Color.Black,
                1.0f to Color.Transparent
            )
        }

        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(JewelTheme.globalColors.panelBackground.copy(alpha = 0.5f), shape)
                .border(1.dp, JewelTheme.globalColors.borders.disabled, shape)
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .testTag("ResolvedThreadCard_${thread.id}")
        ) {
            // Clicking the header flips the expanded flag; the chevron below only reflects the
            // current value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isResolvedExpanded.value = !isResolvedExpanded.value }
                    .testTag("ToggleResolvedThread_${thread.id}"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A Row measures weighted children after unweighted ones. The Reopen button and
                // its spacer therefore get their width first, and this group takes at most what is
                // left. fill = false lets the group stay narrower when its content is short.
                Row(
                    modifier = Modifier.weight(1f, fill = false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        key = if (isResolvedExpanded.value) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
                        contentDescription = ChangeReviewBundle.message("change.review.comments.toggle.resolved"),
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    
                    Icon(
                        key = AllIconsKeys.General.GreenCheckmark,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    
                    Text(
                        text = ChangeReviewBundle.message("change.review.comments.thread.resolved", thread.comments.size),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    
                    // A collapsed card shows the faded preview when there is one. Otherwise, and
                    // always when expanded, it shows the quoted selection if that is not blank. A
                    // collapsed card with a blank first comment therefore shows the snippet, and
                    // an expanded card never shows the preview, since the comments are listed
                    // below.
                    if (!isResolvedExpanded.value && previewText.isNotBlank()) {
                        Spacer(modifier = Modifier.width(8.dp))
                        // softWrap = false keeps the preview on one measured line, so the fade
                        // rather than an ellipsis marks the cut. The Offscreen layer makes the
                        // DstIn rectangle combine only with this text's own pixels. Drawn straight
                        // onto the card, the rectangle would also cut into the background already
                        // drawn beneath.
                        Text(
                            text = previewText,
                            color = JewelTheme.globalColors.text.disabled,
                            fontSize = 11.sp,
                            softWrap = false,
                            maxLines = 1,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                                .drawWithContent {
                                    // DstIn keeps the already drawn text and multiplies its alpha
                                    // by the brush alpha, so each pixel fades exactly as the
                                    // gradient does. Drawing the content first is required, or
                                    // there is nothing to mask.
                                    drawContent()
                                    drawRect(
                                        brush = fadeBrush,
                                        blendMode = BlendMode.DstIn
                                    )
                                }
                        )
                    } else if (!thread.selectedTextSnippet.isNullOrBlank()) {
                        // Here the snippet is quoted and ends in an ellipsis when it does not fit
                        // one line, unlike the faded preview.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "\"${thread.selectedTextSnippet}\"",
                            color = JewelTheme.globalColors.text.disabled,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = JewelTheme.editorTextStyle.copy(fontSize = 11.sp)
                        )
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Only the id is passed. The card changes layout once the caller supplies a thread
                // whose status is no longer RESOLVED.
                OutlinedButton(
                    onClick = { onReopenThread(thread.id) },
                    modifier = Modifier.testTag("ReopenThreadButton_${thread.id}")
                ) {
                    Text(ChangeReviewBundle.message("change.review.comments.reopen"), fontSize = 11.sp)
                }
            }
            
            // The expanded part lists every comment read-only; resolved threads get no reply box
            // or send button.
            if (isResolvedExpanded.value) {
                Spacer(modifier = Modifier.height(8.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                ) {
                    // Any author other than USER gets the agent label here, whereas the open
                    // layout below tests for AGENT.
                    thread.comments.forEachIndexed { index, comment ->
                        val isUser = comment.author == CommentAuthor.USER

                        Column(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = if (isUser) {
                                            ChangeReviewBundle.message("change.review.comments.author.user")
                                        } else {
                                            ChangeReviewBundle.message("change.review.comments.author.agent")
                                        },
                                        color = JewelTheme.globalColors.text.disabled,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // getActionTakenLabel gives the text. For NONE neither the
                                    // spacer nor the label is added.
                                    if (comment.actionTaken != CommentAction.NONE) {
                                        Spacer(modifier = Modifier.width(6.dp))
                                        val actionHintLabel = getActionTakenLabel(comment.actionTaken)
                                        if (actionHintLabel.isNotEmpty()) {
                                            Text(
                                                text = "($actionHintLabel)",
                                                color = JewelTheme.globalColors.text.disabled,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Medium
                                            )
                                        }
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            LinkifiedMarkdown(comment.text)
                            // Spacing goes only between comments. With three comments lastIndex is
                            // 2, so spacers follow indices 0 and 1 and none trails the last.
                            if (index < thread.comments.lastIndex) {
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        }
                    }
                }
            }
        }
    } else {
        // The effect below runs when the open layout first appears, then again whenever the status
        // or the comment count changes. Editing the text of an existing comment keeps the count
        // and so does not scroll. Leaving PENDING_AGENT_RESPONSE, or a new reply arriving, brings
        // the whole card back into view.
        val cardBringIntoViewRequester = remember { BringIntoViewRequester() }

        // Bring the card into view when the thread status changes or comments are added
        LaunchedEffect(thread.status, thread.comments.size) {
            cardBringIntoViewRequester.bringIntoView()
        }

        Column(
            modifier = modifier
                .fillMaxWidth()
                .shadow(elevation = 3.dp, shape = shape)
                .background(JewelTheme.globalColors.panelBackground, shape)
                .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
                .padding(12.dp)
                .bringIntoViewRequester(cardBringIntoViewRequester)
                .testTag("OpenThreadCard_${thread.id}")
        ) {
            val snippet = thread.selectedTextSnippet
            // The selection is quoted and cut to three lines with an ellipsis. The spacer below
            // belongs to the same branch, so a thread without a snippet starts directly with its
            // first comment.
            if (!snippet.isNullOrBlank()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(JewelTheme.globalColors.borders.normal.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "\"$snippet\"",
                        color = JewelTheme.globalColors.text.normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = JewelTheme.editorTextStyle.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
            }

            // Agent bubbles use the info text colour at 8% fill and 25% border, all others the
            // normal border colour at 12% and 30%. The two speakers are thus told apart by tint as
            // well as by label and icon.
            thread.comments.forEachIndexed { index, comment ->
                val isAgent = comment.author == CommentAuthor.AGENT
                val bubbleShape = RoundedCornerShape(6.dp)
                val bubbleBg = if (isAgent) {
                    JewelTheme.globalColors.text.info.copy(alpha = 0.08f)
                } else {
                    JewelTheme.globalColors.borders.normal.copy(alpha = 0.12f)
                }
                val bubbleBorder = if (isAgent) {
                    JewelTheme.globalColors.text.info.copy(alpha = 0.25f)
                } else {
                    JewelTheme.globalColors.borders.normal.copy(alpha = 0.3f)
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(bubbleBg, bubbleShape)
                        .border(1.dp, bubbleBorder, bubbleShape)
                        .padding(10.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The agent header has an icon and an info-coloured name; the user
                            // header has only a name in the normal text colour.
                            if (isAgent) {
                                Icon(
                                    key = SmlIconsCompose.aiAction,
                                    contentDescription = ChangeReviewBundle.message("change.review.comments.author.agent"),
                                    modifier = Modifier.size(14.dp)
                                )
                                Spacer(modifier = Modifier.width(5.dp))
                                Text(
                                    text = ChangeReviewBundle.message("change.review.comments.author.agent"),
                                    color = JewelTheme.globalColors.text.info,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            } else {
                                Text(
                                    text = ChangeReviewBundle.message("change.review.comments.author.user"),
                                    color = JewelTheme.globalColors.text.normal,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Action labels here use the info colour, while the resolved list
                            // draws them in the disabled colour.
                            if (comment.actionTaken != CommentAction.NONE) {
                                Spacer(modifier = Modifier.width(6.dp))
                                val actionHintLabel = getActionTakenLabel(comment.actionTaken)
                                if (actionHintLabel.isNotEmpty()) {
                                    Text(
                                        text = "($actionHintLabel)",
                                        color = JewelTheme.globalColors.text.info,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    LinkifiedMarkdown(comment.text)
                }
                // Spacers go between bubbles only, as in the resolved list.
                if (index < thread.comments.lastIndex) {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            // While the agent is answering, the indicator replaces the reply box and both buttons,
            // so neither a reply nor Resolve can be sent from this card until the status changes.
            // The reply state is remembered inside the else branch. A draft is therefore dropped
            // when the thread becomes pending, and an empty field returns afterwards.
            if (thread.status == CommentThreadStatus.PENDING_AGENT_RESPONSE) {
                Spacer(modifier = Modifier.height(10.dp))
                ThinkingProgressIndicator()
            } else {
                Spacer(modifier = Modifier.height(10.dp))
                
                // Keyed on thread.id, so another thread shown in this slot gets a fresh, empty
                // draft instead of inheriting this one.
                val replyTextState = remember(thread.id) { TextFieldState() }
                val localFocusManager = LocalFocusManager.current
                TextArea(
                    state = replyTextState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .testTag("ThreadReplyTextArea_${thread.id}")
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            when {
                                // The text is copied before clearing, because replace empties the
                                // same state that text reads from. onSendReply then gets the copy
                                // with CommentAction.NONE. Inside edit, length is the current
                                // buffer length, so replace(0, length, "") removes everything. The
                                // event is consumed even for a blank draft, so the shortcut never
                                // inserts a newline.
                                keyEvent.key == Key.Enter && (keyEvent.isCtrlPressed || keyEvent.isMetaPressed) -> {
                                    if (replyTextState.text.isNotBlank()) {
                                        val currentText = replyTextState.text.toString()
                                        replyTextState.edit { replace(0, length, "") }
                                        onSendReply(thread.id, currentText, CommentAction.NONE)
                                    }
                                    true
                                }
                                // As in the comment editor, Tab is consumed and becomes a focus
                                // move, so tab characters cannot be typed into a reply.
                                keyEvent.key == Key.Tab -> {
                                    if (keyEvent.isShiftPressed) {
                                        localFocusManager.moveFocus(FocusDirection.Previous)
                                    } else {
                                        localFocusManager.moveFocus(FocusDirection.Next)
                                    }
                                    true
                                }
                                // Unlike the comment editor's Escape, no callback is made here.
                                // The thread stays as it is, and only the local draft and focus
                                // are reset.
                                keyEvent.key == Key.Escape -> {
                                    // Clear the reply text and drop focus from the editor
                                    replyTextState.edit { replace(0, length, "") }
                                    localFocusManager.clearFocus()
                                    true
                                }
                                else -> false
                            }
                        },
                    decorationBoxModifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This follows the same send path as Ctrl/Cmd+Enter: check, copy, clear, then
                    // call onSendReply. enabled reads the text in composition, so the button turns
                    // on and off as the user types.
                    DefaultButton(
                        onClick = {
                            if (replyTextState.text.isNotBlank()) {
                                val currentText = replyTextState.text.toString()
                                replyTextState.edit { replace(0, length, "") }
                                onSendReply(thread.id, currentText, CommentAction.NONE)
                            }
                        },
                        modifier = Modifier.testTag("SendReplyButton_${thread.id}"),
                        enabled = replyTextState.text.isNotBlank()
                    ) {
                        Text(ChangeReviewBundle.message("change.review.comments.send"), fontSize = 12.sp)
                    }

                    // Resolve works regardless of the draft. The reply text is not sent, and once
                    // the card recomposes in the resolved layout, the reply box leaves composition
                    // and the draft is lost.
                    OutlinedButton(
                        onClick = { onResolveThread(thread.id) },
                        modifier = Modifier.testTag("ResolveThreadButton_${thread.id}")
                    ) {
                        Text(ChangeReviewBundle.message("change.review.comments.resolve"), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Gets the action taken label
 */
private fun getActionTakenLabel(action: CommentAction): String {
    // As a when expression over an enum it must be exhaustive, so adding a CommentAction constant
    // fails to compile until it gets a case here. NONE maps to "", which the callers treat as no
    // label.
    return when (action) {
        CommentAction.UPDATED_CONTENT -> ChangeReviewBundle.message("change.review.comments.action.label.updated.document")
        CommentAction.ADDED_NEW_FIX -> ChangeReviewBundle.message("change.review.comments.action.label.added.fix")
        CommentAction.RESOLVED_THREAD -> ChangeReviewBundle.message("change.review.comments.action.label.resolved")
        CommentAction.NONE -> ""
    }
}

/**
 * A thinking progress indicator with animated dots
 */
@Composable
fun ThinkingProgressIndicator(
    modifier: Modifier = Modifier
) {
    // This is plain remember, so the count restarts at 0 whenever the indicator re-enters
    // composition.
    var dotCount by remember { mutableIntStateOf(0) }
    
    // Animate dots from 0 to 3 and repeat
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops because delay is cancellable and the effect's
        // coroutine is cancelled when the indicator leaves composition, for example when the
        // status stops being PENDING_AGENT_RESPONSE.
        while (true) {
            delay(300)
            // After 300 ms the count is 1 and after 900 ms it is 3. At 1200 ms the modulo wraps it
            // to 0, so one cycle takes 1.2 s.
            dotCount = (dotCount + 1) % 4
        }
    }
    
    // The dots are passed as the message argument, so the text grows by one character every 300 ms
    // until it wraps. With start alignment, the spinner and the start of the text stay put while
    // only the end moves.
    val dots = ".".repeat(dotCount)
    
    // The fill and border use the same info colour and alphas as agent bubbles in
    // CommentThreadCard, so the row reads as a pending agent message.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = JewelTheme.globalColors.text.info.copy(alpha = 0.08f),
                shape = RoundedCornerShape(6.dp)
            )
            .border(
                width = 1.dp,
                color = JewelTheme.globalColors.text.info.copy(alpha = 0.25f),
                shape = RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = ChangeReviewBundle.message("change.review.comments.thinking", dots),
            color = JewelTheme.globalColors.text.info,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Draws the content, then masks it with the fade brush so it fades out.
private fun drawFadeContent(fadeBrush: Brush, drawContentScope: ContentDrawScope) {
    // The content is drawn before the DstIn rectangle. In the reverse order the rectangle would
    // mask an empty layer, and the content would then appear unfaded.
    drawContentScope.drawContent()
    drawContentScope.drawRect(
        brush = fadeBrush,
        blendMode = BlendMode.DstIn
    )
}
