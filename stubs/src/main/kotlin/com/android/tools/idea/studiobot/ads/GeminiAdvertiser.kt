// Stand-in for the Android IDE's advertiser of its AI features (com.android.tools.idea.studiobot.ads):
// when an AI feature cannot run, a dialog over the main window (the plug-in's GeminiAdvertiserDialog)
// tells what it does and offers to sign in, which asks the IDE's sign-in service.
package com.android.tools.idea.studiobot.ads

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.intellij.idea.StandinHost
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.ResourceBundle
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlinx.coroutines.launch

/** The AI features the IDE advertises. */
enum class GeminiFeature(val displayName: String) {
  TRANSFORM_CODE("Transform code"),
}

object GeminiAdvertiser {
  /** What the dialog says about the feature. */
  data class DialogInfo(val description: String)
}

/** The advertiser dialog's texts. */
class GeminiAdvertiserBundle {
  fun getString(key: String): String = ResourceBundle.getBundle("messages.GeminiAdvertiserBundle").getString(key)
}

@Service(Service.Level.PROJECT)
class GeminiAdvertiserService {
  /** The dialog shown last, while it is open. */
  @Volatile var dialog: JDialog? = null
    private set

  fun advertise(project: Project, feature: GeminiFeature, dialogInfo: DialogInfo) {
    SwingUtilities.invokeLater {
      val shown = JDialog(com.intellij.idea.MainFrame.shown(), feature.displayName, false)
      shown.contentPane =
        StudioBotComposePanel {
          GeminiAdvertiserDialog(
            title = feature.displayName,
            message = dialogInfo.description,
            onCancelClick = { shown.dispose() },
            onSignInClick = {
              shown.dispose()
              Authenticator.EP_NAME.extensionList.firstOrNull()?.let { StandinHost.current?.projectScope?.launch { it.logIn() } }
            },
          )
        }
      shown.setSize(440, 220)
      shown.setLocationRelativeTo(shown.owner)
      shown.isVisible = true
      dialog = shown
    }
  }
}

private typealias DialogInfo = GeminiAdvertiser.DialogInfo
