// Stand-in for the IntelliJ Platform's action system (com.intellij.openapi.actionSystem): actions,
// groups, their presentation and the event and data context they are performed with. The stand-in
// host (com.intellij.idea.StandinHost) registers the actions of plugin.xml and performs them.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

/** The places actions are performed from. */
object ActionPlaces {
  const val GO_TO_ACTION = "GoToAction"
  const val TOOLWINDOW_POPUP = "ToolwindowPopup"
  const val PROJECT_VIEW_POPUP = "ProjectViewPopup"
}

class Presentation(text: String? = null) {
  var text: String? = text
  var description: String? = null
  var icon: Icon? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  var isPopupGroup: Boolean = false
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }

  /** The setter's Java form, which Kotlin callers of the platform's Java class also call. */
  @JvmName("setEnabledAndVisibleValue")
  fun setEnabledAndVisible(value: Boolean) {
    isEnabledAndVisible = value
  }

  /** The enabled setter's Java form, as Kotlin callers of the platform's Java class may call it. */
  @JvmName("setEnabledValue")
  fun setEnabled(value: Boolean) {
    isEnabled = value
  }

  /** Sets the text; the stand-in's menus show no mnemonics, so [mayContainMnemonic] changes nothing. */
  fun setText(text: String?, mayContainMnemonic: Boolean) {
    this.text = text
  }

  fun copyFrom(other: Presentation) {
    text = other.text; description = other.description; icon = other.icon
    isEnabled = other.isEnabled; isVisible = other.isVisible
  }
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation = Presentation(text).also { it.description = description; it.icon = icon }
  val templateText: String? get() = templatePresentation.text

  abstract fun actionPerformed(e: AnActionEvent)

  open fun update(e: AnActionEvent) {}

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  companion object {
    @JvmField val EMPTY_CONTEXT = DataContext { null }
  }
}

class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? {
    @Suppress("UNCHECKED_CAST")
    return dataContext.getData(name) as T?
  }

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey.create<Project>("project")
  @JvmField val VIRTUAL_FILE = DataKey.create<com.intellij.openapi.vfs.VirtualFile>("virtualFile")
  @JvmField val PSI_FILE = DataKey.create<com.intellij.psi.PsiFile>("psi.File")
  @JvmField val EDITOR = DataKey.create<com.intellij.openapi.editor.Editor>("editor")
  @JvmField val CARET = DataKey.create<com.intellij.openapi.editor.Caret>("caret")
  @JvmField val VIRTUAL_FILE_ARRAY = DataKey.create<Array<com.intellij.openapi.vfs.VirtualFile>>("virtualFileArray")
}

object PlatformDataKeys {
  /** The item selected in a tree or list. */
  @JvmField val SELECTED_ITEM = DataKey.create<Any>("selectedItem")
}

/** A keyboard shortcut: one keystroke, or two in a row. */
class KeyboardShortcut(val firstKeyStroke: javax.swing.KeyStroke, val secondKeyStroke: javax.swing.KeyStroke?)

class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

  companion object {
    @JvmStatic
    fun createEvent(action: AnAction, dataContext: DataContext, place: String): AnActionEvent =
      AnActionEvent(dataContext, Presentation().apply { copyFrom(action.templatePresentation) }, place)
  }
}

abstract class ActionGroup(text: String? = null, val isPopup: Boolean = false) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
  private val children = mutableListOf<AnAction>()

  constructor(actions: List<AnAction>) : this() { children += actions }

  fun add(action: AnAction) { children += action }

  fun removeAll() { children.clear() }

  /** Adds [action] where [constraints] say: first, last, or before or after the child with the given id. */
  fun add(action: AnAction, constraints: Constraints, actionManager: ActionManager) {
    // A BEFORE or AFTER anchor whose action is not in the group yet puts the new action last for
    // good; the platform's group holds it back and places it once that action is added.
    val relative = children.indexOfFirst { actionManager.getId(it) == constraints.relativeToActionId }
    val index = when (constraints.anchor) {
      Anchor.FIRST -> 0
      Anchor.BEFORE -> relative.takeIf { it >= 0 } ?: children.size
      Anchor.AFTER -> if (relative >= 0) relative + 1 else children.size
      Anchor.LAST -> children.size
    }
    // The same action can go in twice here, while the platform's group reports an error and
    // refuses it.
    children.add(index, action)
  }

  val childActionsOrStubs: Array<AnAction> get() = children.toTypedArray()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

/** Where an action goes in a group, relative to the child [relativeToActionId]. */
enum class Anchor { FIRST, LAST, BEFORE, AFTER }

class Constraints(@JvmField val anchor: Anchor, @JvmField val relativeToActionId: String?)

/** The registry of actions by id; the stand-in host fills it from plugin.xml. */
class ActionManager {
  private val actions = linkedMapOf<String, AnAction>()

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  /**
   * A second action under an id replaces the first here; the platform's manager reports the id as
   * taken and keeps the first.
   */
  fun registerAction(id: String, action: AnAction) { actions[id] = action }

  val actionIds: Set<String> get() = actions.keys

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager =
      com.intellij.openapi.application.ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}
