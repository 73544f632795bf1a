package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.intellij.ide.BrowserUtil
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LocalLinkStyle

// The login page composable, which lays out the sign-in title, its text,
// the sign-in button and the learn-more link.
@Composable
private fun LoginPageV2(onEvent: (AiRightPanelEvent) -> Unit) {
  Column(
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
    modifier = Modifier.width(400.dp).testTag("ChooseAndroidProjectStep.rightPanel.geminiLogin"),
  ) {
    TextWithGradient(
      text = message("studio.gemini.npw.entry.sign.in.title"),
      modifier = Modifier.padding(bottom = 12.dp),
    )
    // This starts from the theme's default text style and overrides only colour, size and line
    // height.
    val combinedStyle =
      JewelTheme.defaultTextStyle.merge(
        color = JewelTheme.globalColors.text.info,
        fontSize = 13.sp,
        lineHeight = 18.sp,
      )

    Text(
      message("studio.gemini.npw.entry.sign.in.content"),
      modifier = Modifier.padding(top = 0.dp, bottom = 24.dp, start = 16.dp, end = 16.dp),
      style = combinedStyle,
      textAlign = TextAlign.Center,
    )
    // The button only reports SignIn through onEvent; the caller decides what signing in does.
    DefaultButton({ onEvent(AiRightPanelEvent.SignIn) }, modifier = Modifier.padding(bottom = 12.dp)) {
      TextWithGradient(Modifier, message("studio.gemini.npw.entry.signInText"))
    }
    // The link colour is read from the current Jewel link style, so it follows the active theme.
    val linkStyles = TextLinkStyles(SpanStyle(color = LocalLinkStyle.current.colors.content))
    // remember keeps one listener instance across recompositions, so the link is not handed a new
    // listener on every redraw; the browser opens only when the link is clicked.
    val linkListener = remember { LinkInteractionListener { BrowserUtil.browse("https://d.android.com/r/studio-ui/gemini/new-project") } }
    val link =
      buildAnnotatedString {
        // A Clickable annotation routes the click to the listener above, which opens the page
        // through the IDE's browser utility, instead of treating the text as a plain URL.
        withLink(LinkAnnotation.Clickable("other-providers", styles = linkStyles, linkInteractionListener = linkListener)) {
          append(message("studio.gemini.npw.entry.learn.more.other.providers"))
        }
      }
    Text(link, style = JewelTheme.defaultTextStyle.merge(fontSize = 12.sp))
  }
}
