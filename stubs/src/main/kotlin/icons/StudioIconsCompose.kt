// Stand-in for the Android IDE's Compose icon keys (icons.StudioIconsCompose): placeholder art.
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object StudioIconsCompose {
  private fun key(path: String) = IntelliJIconKey(path, path, StudioIconsCompose::class.java)

  object StudioBot {
    val GenericAiAction = key("icons/studio/genericAiAction.svg")
  }

  object Npw {
    val Template = key("icons/studio/template.svg")
  }

  object Common {
    val Close = key("icons/allicons/actions/close.svg")
  }

  object Compose {
    object Toolbar {
      val runOnDevice = key("icons/studio/runOnDevice.svg")
    }
  }
}
