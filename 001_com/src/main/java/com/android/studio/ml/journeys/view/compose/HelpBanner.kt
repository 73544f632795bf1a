/*
 * Shows a dismissible information banner in the journeys editor with help text, a link action that
 * opens the journey tips page in the system browser, and a close icon. The banner keeps no state
 * of its own: pressing close only calls onDismiss, and the caller decides whether it stays shown.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.JourneysBundle
import com.intellij.ide.BrowserUtil
import icons.StudioIconsCompose
import org.jetbrains.jewel.ui.component.DefaultInformationBanner
import org.jetbrains.jewel.ui.component.Text

const val JOURNEY_TIPS_URL = "http://d.android.com/r/studio-ui/test/journeys#tips"

@Composable
fun HelpBanner(
  modifier: Modifier = Modifier,
  onDismiss: () -> Unit
) {
  DefaultInformationBanner(
    linkActions = {
      action(
        JourneysBundle.message("journeys.editor.help.banner.action"),
      ) {
        BrowserUtil.browse(JOURNEY_TIPS_URL)
      }

    },
    iconActions = {
      iconAction(
        StudioIconsCompose.Common.Close,
        JourneysBundle.message("journeys.editor.help.banner.dismiss"),
      ) {
        onDismiss()
      }
    },
    modifier = modifier.testTag("JourneyEditor.editor.helpBanner")
  ) {
       // The modifier passed in is applied here as well as to the banner, and this column also
       // caps its width at 500 dp with 4 dp padding.
       Column(
        modifier.widthIn(max = 500.dp).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
       ) {
         Text(
           text = JourneysBundle.message("journeys.editor.help.banner.text"),
         )
       }
  }
}
