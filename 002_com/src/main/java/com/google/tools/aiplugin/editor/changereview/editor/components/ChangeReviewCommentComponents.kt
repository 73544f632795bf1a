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

/**
 * Inline editor for a review comment. onSave only ever receives text that is not blank, from
 * either the shortcut or the button, and onCancel fires on Escape or the Cancel button.
 */
@Composable
fun ChangeReviewCommentEditor(
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    quotedSnippet: String? = null,
    initialCommentText: String = "",
) {
    // initialCommentText is only read when the state is first created. Changing it on a later
    // recomposition does not reset text the user has already typed.
    val commentInputState = rememberTextFieldState(initialCommentText)
    val focusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Get the focus manager to move focus between components.
    val focusManager = LocalFocusManager.current

    val shape = RoundedCornerShape(6.dp)

    // Runs once, on first composition, because the key is Unit. Focus is requested first so the
    // text area is active before it is scrolled into view; later recompositions do not steal focus
    // back.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        // Bring into view after requesting focus.
        bringIntoViewRequester.bringIntoView()
    }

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
        // Null, empty or whitespace-only snippets show nothing, so no blank quoted block takes up
        // space above the input.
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

        TextArea(
            state = commentInputState,
            modifier = Modifier
                .fillMaxWidth()
                .height(70.dp)
                .testTag("ChangeReviewCommentTextArea")
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

                    // Ctrl+Enter or Cmd+Enter saves. The event is consumed even when the text is
                    // blank, so the shortcut never inserts a newline into the comment.
                    if (keyEvent.key == Key.Enter && (keyEvent.isCtrlPressed || keyEvent.isMetaPressed)) {
                        if (commentInputState.text.isNotBlank()) {
                            onSave(commentInputState.text.toString())
                        }
                        return@onPreviewKeyEvent true
                    }

                    // This runs as a preview handler, before the text area sees the key. Tab and
                    // Shift+Tab therefore move focus instead of inserting a tab character, and
                    // Escape cancels without reaching the field.
                    when (keyEvent.key) {
                        Key.Tab -> {
                            val direction = if (keyEvent.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
                            focusManager.moveFocus(direction)
                            true
                        }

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
