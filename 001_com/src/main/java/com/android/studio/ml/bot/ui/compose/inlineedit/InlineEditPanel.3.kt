package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle

import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/**
 * Shown when the edit must move to chat; warning icon, truncated message, then buttons, with 8dp
 * gaps.
 */
@Composable
private fun ContinueInChatPanel(
    continueInChatMessage: String,
    isGenerating: Boolean,
    controller: InlineEditController
) {
    Row(
        modifier = Modifier.padding(end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            key = SmlIconsCompose.warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Tooltip(
            tooltip = { continueInChatTooltip(continueInChatMessage) },
            modifier = Modifier.weight(1f),
            tooltipPlacement = aboveComponentTooltipPlacement
        ) {
            // The anchor shows one ellipsized line; the tooltip shows up to four lines of the same
            // message so truncated text can still be read.
            continueInChatAnchor(continueInChatMessage)
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Keyed on controller so the same lambda instance is reused across recompositions, and
        // OutlinedButton is not recomposed just because a new callback was allocated; a different
        // controller yields a fresh callback.
        val onContinueInChatCallback = remember(controller) {
            {
                controller.openConversationInChatWindow()
                // The lambda's last expression would otherwise be the call's result; the explicit
                // Unit makes its type () -> Unit to match onClick.
                Unit
            }
        }
        OutlinedButton(
            onClick = onContinueInChatCallback,
            modifier = Modifier.height(24.dp)
        ) {
            StudioPlainTooltip(SmlBundle.message("sml.inline.status.view.continue.in.chat")) {
                Text(SmlBundle.message("sml.inline.status.view.continue.in.chat"))
            }
        }
        // The stop button appears only while a response is still being generated, after the
        // continue-in-chat button.
        if (isGenerating) {
            Spacer(modifier = Modifier.width(8.dp))
            StopButton(controller = controller)
        }
    }
}

@Composable
private fun TaskCompletedPanel(
    controller: InlineEditController,
    canSubmitQueryProvider: () -> Boolean
) {
    Text(
        text = SmlBundle.message("sml.studiobot.timeline.plan.step.status.completed"),
        modifier = Modifier.padding(end = 8.dp),
        style = JewelTheme.defaultTextStyle
    )
    // Done hands the conversation off to the chat window, the same action as continue-in-chat.
    val onFinishCallback = remember(controller) {
        {
            controller.openConversationInChatWindow()
            Unit
        }
    }
    OutlinedButton(
        modifier = Modifier.height(24.dp),
        onClick = onFinishCallback
    ) {
        Text(SmlBundle.message("sml.inline.status.view.done"))
    }
    Spacer(modifier = Modifier.width(8.dp))
    // Availability is passed as a provider so the button reads it at the time it is evaluated
    // rather than a captured value.
    SubmitButton(controller, canSubmitQueryProvider)
}

@Composable
private fun continueInChatTooltip(continueInChatMessage: String) {
    BasicText(
        text = continueInChatMessage,
        style = LocalTextStyle.current.copy(
            color = JewelTheme.globalColors.text.normal
        ),
        modifier = Modifier.padding(
            horizontal = 8.dp,
            vertical = 4.dp
        ),
        maxLines = 4
    )
}

@Composable
private fun continueInChatAnchor(continueInChatMessage: String) {
    Text(
        text = continueInChatMessage,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

// Shows the tooltip above the anchor component
private val aboveComponentTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.CenterStart,
    alignment = Alignment.TopCenter,
    offset = DpOffset(0.dp, (-30).dp)
)
