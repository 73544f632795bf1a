/*
 * Renders a Compose dialog that promotes Gemini and offers a sign-in or cancel choice.
 * GeminiAdvertiserDialog chooses between two bodies depending on whether an image path is given,
 * then always appends the same button row. The image body shows the logo beside the title and a
 * cropped banner below it, while the plain body puts an information icon to the left of the text.
 * Every visible element carries a "geminiAdvertiser." test tag so UI tests can locate it.
 */
package com.android.tools.idea.studiobot.ads

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.intellij.openapi.util.SystemInfo

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.painter.ResourcePainterProvider

/**
 * A non-null image is a resource path and selects the banner layout, which uses tighter vertical
 * padding: 12dp top and bottom instead of 20dp top and 14dp bottom. Both callbacks default to
 * doing nothing.
 */
@Composable
fun GeminiAdvertiserDialog(
  title: String,
  message: String,
  image: String? = null,
  onCancelClick: () -> Unit = {},
  onSignInClick: () -> Unit = {},
) {
  Column(
    Modifier.background(StudioBotComposeUi.AdvertiserDialog.background)
      .padding(
        start = 20.dp,
        end = 20.dp,
        top = if (image != null) 12.dp else 20.dp,
        bottom = if (image != null) 12.dp else 14.dp,
      )
  ) {
    if (image != null) {
      DialogWithImage(title = title, message = message, image = image)
    } else {
      DialogWithoutImage(title = title, message = message)
    }

    ActionButtons(onCancelClick = onCancelClick, onSignInClick = onSignInClick)
  }
}

@Composable
private fun DialogWithImage(
  modifier: Modifier = Modifier,
  title: String,
  message: String,
  image: String,
) {
  Column(modifier.padding(bottom = 8.dp)) {
    DialogTitle(Modifier.padding(bottom = 8.dp), title, showAlertIcon = true)

    DialogImage(Modifier.padding(bottom = 4.dp), image = image)

    // The 372dp width matches the banner width, so the text wraps at the image edge.
    DialogMessage(Modifier.width(372.dp), message = message)
  }
}

@Composable
private fun DialogWithoutImage(modifier: Modifier = Modifier, title: String, message: String) {
  Row(modifier.padding(bottom = 12.dp)) {
    Icon(
      key = AllIconsKeys.General.InformationDialog,
      contentDescription = null,
      modifier = Modifier.padding(end = 12.dp).size(28.dp).testTag("geminiAdvertiser.body.icon"),
    )

    Column {
      DialogTitle(modifier = Modifier.padding(bottom = 8.dp), title = title, showAlertIcon = false)

      // With the 28dp icon and its 12dp end padding, 340 + 40 = 380dp, which equals the width of
      // the button row below.
      DialogMessage(modifier = Modifier.width(340.dp), message = message)
    }
  }
}

@Composable
private fun DialogTitle(modifier: Modifier = Modifier, title: String, showAlertIcon: Boolean) {
  // Top alignment keeps the 21dp logo level with the first line when a long title wraps.
  Row(modifier, verticalAlignment = Alignment.Top) {
    if (showAlertIcon) {
      Icon(
        key = SmlIconsCompose.logo,
        contentDescription = null,
        modifier = Modifier.padding(end = 8.dp).size(21.dp).testTag("geminiAdvertiser.body.title.icon"),
      )
    }

    Text(
      text = title,
      style =
        JewelTheme.defaultTextStyle.merge(
          fontSize = 16.sp,
          fontWeight = FontWeight(600),
          lineHeight = 20.sp,
        ),
      modifier = Modifier.testTag("geminiAdvertiser.body.title.text"),
    )
  }
}

@Composable
private fun DialogImage(modifier: Modifier = Modifier, image: String) {
  val shape = RoundedCornerShape(4.dp)
  // The path is resolved against GeminiAdvertiser's class loader, so the image must be a resource
  // that loader can see. getPainter yields a holder whose current value is read below.
  val painter =
    ResourcePainterProvider(path = image, GeminiAdvertiser::class.java.classLoader).getPainter()
  // Modifier order matters: the 8dp bottom padding comes before the border and clip. The frame and
  // rounded corners therefore enclose only the inner 372×124dp area, not the full 132dp height.
  // Crop fills that area without distortion.
  Image(
    painter = painter.value,
    contentDescription = null,
    modifier =
      modifier
        .width(372.dp)
        .height(132.dp)
        .padding(bottom = 8.dp)
        .border(width = 1.dp, color = StudioBotComposeUi.AdvertiserDialog.imageBorder, shape)
        .clip(shape)
        .testTag("geminiAdvertiser.body.image"),
    contentScale = ContentScale.Crop,
  )
}

@Composable
private fun DialogMessage(modifier: Modifier = Modifier, message: String) {
  Text(
    text = message,
    style =
      JewelTheme.defaultTextStyle.merge(
        fontSize = 13.sp,
        fontWeight = FontWeight(500),
        lineHeight = 18.sp,
      ),
    modifier = modifier.padding(bottom = 8.dp).testTag("geminiAdvertiser.body.message"),
  )
}

@Composable
private fun ActionButtons(modifier: Modifier = Modifier, onCancelClick: () -> Unit, onSignInClick: () -> Unit) {
  // spacedBy with Alignment.End packs the buttons against the right edge with 12dp gaps instead of
  // spreading them across the row.
  Row(
    modifier = modifier.width(380.dp).testTag("geminiAdvertiser.buttons.container"),
    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
    verticalAlignment = Alignment.Top,
  ) {
    // On macOS, Cancel sits left of Sign in, so Sign in is the rightmost button. On other systems
    // the order is reversed.
    if (SystemInfo.isMac) {
      CancelButton(onCancelClick)
      SignInButton(onSignInClick)
    } else {
      SignInButton(onSignInClick)
      CancelButton(onCancelClick)
    }
  }
}

@Composable
private fun CancelButton(onCancelClick: () -> Unit) {
  OutlinedButton(
    onClick = onCancelClick,
    modifier = Modifier.testTag("geminiAdvertiser.buttons.cancelButton"),
    content = { Text(GeminiAdvertiserBundle().getString("dialog.cancel.title")) },
  )
}

@Composable
private fun SignInButton(onSignInClick: () -> Unit) {
  // remember keeps one FocusRequester across recompositions so that it stays attached to the same
  // button.
  val focusRequester = remember { FocusRequester() }
  // Keyed on Unit, this effect runs only once, when the button first enters the composition. The
  // sign-in button therefore starts with keyboard focus and is not pulled back to it on later
  // recompositions.
  LaunchedEffect(Unit) { focusRequester.requestFocus() }
  DefaultButton(
    onClick = onSignInClick,
    modifier = Modifier.focusRequester(focusRequester).testTag("geminiAdvertiser.buttons.signInButton"),
    content = { Text(GeminiAdvertiserBundle().getString("dialog.gemini.tryLater.signin.button.title")) },
  )
}
