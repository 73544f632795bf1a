package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.StudioGeminiBundle
import com.intellij.ide.BrowserUtil
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Both the onboarding and sign-in pages point at this same link, so changing it affects both.
 */
private const val USAGE_LINK_URL = "https://d.android.com/r/studio-ui/gemini/new-project"

/**
 * Right panel page shown when additional onboarding is required, with a button that asks to open
 * the getting-started link.
 */
@Composable
private fun OnboardingRequiredPage(onEvent: (AiRightPanelEvent) -> Unit) {
  // Fixed 400dp width with centered children keeps both right panel pages the same size.
  Column(
    modifier =
      Modifier.width(400.dp).testTag("ChooseAndroidProjectStep.rightPanel.onboardingRequired"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    TextWithGradient(
      modifier = Modifier.padding(bottom = 20.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.additional.onboarding.title"),
    )
    Text(
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.additional.onboarding.content"),
      modifier = Modifier.padding(bottom = 20.dp),
    )
    OutlinedButton(
      onClick = { onEvent(AiRightPanelEvent.OpenUrl(USAGE_LINK_URL)) },
      content = { OutlineButtonContent(modifier = Modifier.padding(2.dp)) },
    )
  }
}

/**
 * Right panel page shown when the user is not signed in, with a button that opens the
 * getting-started link in the browser.
 */
@Composable
private fun LoginPage() {
  Column(
    modifier = Modifier.width(400.dp).testTag("ChooseAndroidProjectStep.rightPanel.geminiLogin"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    TextWithGradient(
      modifier = Modifier.padding(bottom = 20.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.not.signed.in.title"),
    )
    Text(
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.not.signed.in.content"),
      modifier = Modifier.padding(bottom = 20.dp),
    )
    // Unlike OnboardingRequiredPage, this opens the link directly through BrowserUtil instead of
    // raising an OpenUrl event, so the caller never sees this click.
    OutlinedButton(
      onClick = { BrowserUtil.browse(USAGE_LINK_URL) },
      content = { OutlineButtonContent(modifier = Modifier.padding(2.dp)) },
    )
  }
}
