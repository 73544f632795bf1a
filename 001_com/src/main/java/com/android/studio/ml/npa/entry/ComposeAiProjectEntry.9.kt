package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.StudioGeminiBundle
import com.intellij.ide.BrowserUtil
import kotlin.Unit
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LocalLinkStyle

/**
 * Tips-and-tricks banner: a bordered box with a banana emoji, a message with a clickable
 * "Learn more" link, and a button that closes the tip.
 */
@Composable
fun TipsAndTricksBanner(
  modifier: Modifier = Modifier,
  onCloseTip: () -> Unit,
) {
  val tipBackground = AIProjectEntryColors.infoBackground
  val tipBorder = AIProjectEntryColors.infoBorder

  // Background is drawn before the border so the border sits on top; both use the same 8dp rounded
  // shape so their corners line up, and padding comes last so it insets only the content.
  Box(
    modifier =
      modifier
        .width(450.dp)
        .background(tipBackground, RoundedCornerShape(8.dp))
        .border(1.dp, tipBorder, RoundedCornerShape(8.dp))
        .padding(12.dp)
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        text = "🍌",
        modifier = Modifier.padding(end = 8.dp),
        style = JewelTheme.defaultTextStyle.merge(fontSize = 20.sp),
      )
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = StudioGeminiBundle.message("studio.gemini.npw.entry.model.key.tip.content"),
          modifier = Modifier.padding(bottom = 8.dp),
        )

        val learnMore = buildAnnotatedString {
          withLink(
            LinkAnnotation.Clickable(
              "add-api-key",
              TextLinkStyles(SpanStyle(color = LocalLinkStyle.current.colors.content)),
              remember {
                // remember keeps one listener instance across recompositions, so the link
                // annotation is not rebuilt with a fresh listener each time.
                LinkInteractionListener {
                  // The link opens in the system browser through the IDE rather than inside the
                  // tool window.
                  val uri = "https://d.android.com/r/studio-ui/gemini/add-api-key"
                  BrowserUtil.browse(uri)
                }
              },
            )
          ) {
            append("Learn more")
          }
        }
        Text(learnMore)
      }
      IconButton(
        onClick = onCloseTip,
        modifier = Modifier.padding(start = 8.dp),
      ) {
        // Close Tip is the content description read by screen readers.
        Icon("icons/close_small.svg", "Close Tip")
      }
    }
  }
}
