package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAction
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

/**
 * Gets the action taken label
 */
private fun getActionTakenLabel(action: CommentAction): String {
    return when (action) {
        CommentAction.UPDATED_CONTENT -> ChangeReviewBundle.message("change.review.comments.action.label.updated.document")
        CommentAction.ADDED_NEW_FIX -> ChangeReviewBundle.message("change.review.comments.action.label.added.fix")
        CommentAction.RESOLVED_THREAD -> ChangeReviewBundle.message("change.review.comments.action.label.resolved")
        // NONE maps to an empty label, so callers get an empty string rather than a message for
        // that case.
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
    var dotCount by remember { mutableIntStateOf(0) }
    
    // Animate dots from 0 to 3 and repeat
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled, which happens when this
        // composable leaves the composition.
        while (true) {
            delay(300)
            // Modulo 4 cycles the count through 0, 1, 2, 3 and back to 0, so at most three dots
            // show, and the full cycle takes 1.2 seconds.
            dotCount = (dotCount + 1) % 4
        }
    }
    
    val dots = ".".repeat(dotCount)
    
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
    // Content must be drawn first; the masking rect only affects pixels that already exist in the
    // layer.
    drawContentScope.drawContent()
    // DstIn keeps the content already drawn only where the brush is opaque, scaled by the brush
    // alpha, so transparent stops in the brush fade the content out.
    drawContentScope.drawRect(
        brush = fadeBrush,
        blendMode = BlendMode.DstIn
    )
}
