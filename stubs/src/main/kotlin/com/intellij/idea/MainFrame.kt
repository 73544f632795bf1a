// Stand-in for the IDE's main window: menus with the plug-in's registered actions and groups (Tools
// with those added to ToolsMenu, Actions with the others that no group holds), a button per registered
// tool window, editor tabs (a Kotlin file's with its rendered previews beside it, StandinPreviewPanel), a
// Settings dialog with the registered settings pages, and a status line that shows notifications.
package com.intellij.idea

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JToggleButton
import javax.swing.JToolBar
import javax.swing.SwingConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

/**
 * Creating a frame makes it the opener of editors, settings pages and tool windows for its host,
 * and subscribes it to the project's notifications; the openers are shared, so the last frame made
 * takes them over. Menus are rebuilt from their groups each time they open, and actions run with
 * dataContext, which reads the selected tab. openFiles and fileEditors share tab indexes, so both
 * grow together. The tool-window panel holds one card at a time, and deselecting a button hides
 * every tool window. Closing or exiting disposes the frame, which disposes the host.
 */
class MainFrame(val host: StandinHost) : JFrame("Stand-in IDE - ${host.project.name}") {
  val editorTabs = JTabbedPane()
  val status = JLabel(" ")
  /** The buttons of the notification shown in the status line. */
  private val notificationActions = javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 4, 0))
  private val toolWindowPanel = JPanel(CardLayout())
  private val toolWindowButtons = linkedMapOf<String, JToggleButton>()
  private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorTabs, toolWindowPanel)
  private val openFiles = mutableListOf<VirtualFile>()

  init {
    defaultCloseOperation = DISPOSE_ON_CLOSE
    jMenuBar = JMenuBar().apply {
      add(JMenu("File").apply {
        add(JMenuItem("Settings...").apply { addActionListener { SettingsDialog(host, this@MainFrame).isVisible = true } })
        add(JMenuItem("Exit").apply { addActionListener { dispose() } })
      })
      add(actionsMenu())
      add(menuOf("Tools") { ActionManager.getInstance().getAction("ToolsMenu") as ActionGroup })
      add(JMenu("Help").apply {
        add(JMenuItem("Collect Logs").apply { addActionListener { perform(com.android.tools.idea.diagnostics.report.CollectLogsAction()) } })
      })
    }
    val bar = JToolBar(SwingConstants.VERTICAL).apply { isFloatable = false }
    for (window in ToolWindowManager.getInstance(host.project).toolWindows.values) {
      val button = JToggleButton(window.stripeTitle, window.icon)
      button.addActionListener { if (button.isSelected) window.show() else hideToolWindow() }
      toolWindowButtons[window.id] = button
      bar.add(button)
    }
    host.toolWindowShown = ::showToolWindow
    com.intellij.openapi.fileEditor.FileEditorManager.opener = { file, line -> openFile(file, line) }
    com.intellij.openapi.options.ShowSettingsUtil.opener = { _, name -> SettingsDialog(host, this, name).isVisible = true }
    host.project.messageBus.connect(host.disposable).subscribe(Notifications.TOPIC, Notifications { n -> showNotification(n) })
    contentPane.add(bar, BorderLayout.WEST)
    contentPane.add(split, BorderLayout.CENTER)
    contentPane.add(javax.swing.JPanel(BorderLayout()).apply { add(status, BorderLayout.CENTER); add(notificationActions, BorderLayout.EAST) }, BorderLayout.SOUTH)
    toolWindowPanel.isVisible = false
    split.resizeWeight = 0.6
    size = Dimension(1200, 800)
    addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = host.dispose()
    })
  }

  /** The registered actions and groups that no group holds, but for the menus the host shows elsewhere (Tools, the editor's). */
  private fun actionsMenu(): JMenu {
    val manager = ActionManager.getInstance()
    val all = manager.actionIds.mapNotNull { manager.getAction(it) }
    val nested = all.filterIsInstance<ActionGroup>().flatMap { it.getChildren(null).toList() }.toSet()
    return menuOf("Actions") { DefaultActionGroup(all.filter { it !in nested && manager.getId(it) !in setOf("ToolsMenu", "EditorPopupMenu") }) }
  }

  /** A menu of [group]'s items, made anew in the focused editor's context each time it opens. */
  private fun menuOf(text: String, group: () -> ActionGroup): JMenu =
    JMenu(text).apply {
      addMenuListener(object : MenuListener {
        override fun menuSelected(e: MenuEvent) {
          removeAll()
          menuItems(group(), dataContext(), "MainMenu").forEach { add(it) }
        }
        override fun menuDeselected(e: MenuEvent) {}
        override fun menuCanceled(e: MenuEvent) {}
      })
    }

  fun event(action: AnAction): AnActionEvent = AnActionEvent.createEvent(action, dataContext(), "MainMenu")

  /** Updates the action in the focused editor's context and performs it if it is enabled. */
  fun perform(action: AnAction): Boolean {
    val e = event(action)
    action.update(e)
    if (!e.presentation.isEnabledAndVisible) {
      status.text = "${e.presentation.text} is not available here"
      return false
    }
    action.actionPerformed(e)
    return true
  }

  fun selectedFile(): VirtualFile? = openFiles.getOrNull(editorTabs.selectedIndex)

  fun dataContext(): DataContext {
    val file = selectedFile()
    val preview = (editorTabs.selectedComponent as? StandinPreviewPanel)?.picked
    return DataContext { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> host.project
        CommonDataKeys.VIRTUAL_FILE.name -> file
        CommonDataKeys.PSI_FILE.name -> file?.let { PsiManager.getInstance(host.project).findFile(it) }
        CommonDataKeys.EDITOR.name -> (fileEditors.getOrNull(editorTabs.selectedIndex) as? com.intellij.openapi.fileEditor.TextEditor)?.editor
        com.android.tools.idea.actions.DesignerDataKeys.SCENE_VIEW.name -> preview?.sceneView
        else -> null
      }
    }
  }

  private val fileEditors = mutableListOf<com.intellij.openapi.fileEditor.FileEditor>()

  /** Opens [file] in a tab with the first editor that accepts it (the text editor at 0-based [line], or a plug-in's). */
  fun openFile(file: VirtualFile, line: Int = -1): com.intellij.openapi.editor.Editor? {
    var index = openFiles.indexOf(file)
    if (index < 0) {
      val provider = com.intellij.openapi.fileEditor.ex.FileEditorProviderManager.getInstance().getProviderList(host.project, file).firstOrNull() ?: return null
      val fileEditor = provider.createEditor(host.project, file)
      openFiles += file
      fileEditors += fileEditor
      val icon = com.intellij.ide.FileIconProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getIcon(file, 0, host.project) }
      editorTabs.addTab(file.presentableName, icon, StandinPreviewPanel.beside(this, file, fileEditor.component))
      index = openFiles.lastIndex
    }
    editorTabs.selectedIndex = index
    val editor = (fileEditors[index] as? com.intellij.openapi.fileEditor.TextEditor)?.editor
    if (editor != null && line >= 0) editor.caretModel.moveToOffset(editor.document.getLineStartOffset(line.coerceAtMost(editor.document.lineCount - 1)))
    return editor
  }

  fun showToolWindow(window: ToolWindow) {
    val id = window.id
    val card: JComponent = JTabbedPane().also { tabs ->
      window.contentManager.getContents().forEach { tabs.addTab(it.displayName ?: "", it.component) }
    }
    toolWindowPanel.removeAll()
    toolWindowPanel.add(card, id)
    toolWindowPanel.isVisible = true
    toolWindowButtons.forEach { (other, button) -> button.isSelected = other == id }
    split.dividerLocation = (split.width * 0.55).toInt()
    toolWindowPanel.revalidate()
    toolWindowPanel.repaint()
  }

  private fun hideToolWindow() {
    toolWindowPanel.isVisible = false
    ToolWindowManager.getInstance(host.project).toolWindows.values.forEach { it.hide() }
  }

  private fun showNotification(n: Notification) {
    status.text = listOf(n.title, n.content).filter { it.isNotEmpty() }.joinToString(": ").replace(Regex("<[^>]*>"), "")
    notificationActions.removeAll()
    n.actions.forEach { action ->
      notificationActions.add(javax.swing.JButton(action.text).apply { addActionListener { action.actionPerformed(n); if (n.isExpired) notificationActions.removeAll(); notificationActions.revalidate(); notificationActions.repaint() } })
    }
    notificationActions.revalidate()
  }

  companion object {
    /**
     * The menu items of [group]'s children in [context], as the IDE shows a group ([e] is the group's own event): each child
     * after its update, the hidden left out, a group that is no popup in place, a popup group as a submenu with its text.
     */
    fun menuItems(group: ActionGroup, context: DataContext, place: String, e: AnActionEvent = AnActionEvent.createEvent(group, context, place)): List<JMenuItem> =
      group.getChildren(e).flatMap { action ->
        val event = AnActionEvent.createEvent(action, context, place).also(action::update)
        val presentation = event.presentation
        when {
          !presentation.isVisible -> emptyList()
          action is ActionGroup && !action.isPopup -> menuItems(action, context, place, event)
          action is ActionGroup -> listOf(JMenu(presentation.text).apply { isEnabled = presentation.isEnabled; menuItems(action, context, place, event).forEach { add(it) } })
          else -> listOf(JMenuItem(presentation.text, presentation.icon).apply { isEnabled = presentation.isEnabled; addActionListener { action.actionPerformed(event) } })
        }
      }

    /** The main window on screen (the one opened last), which dialogs and windows open over. */
    fun shown(): MainFrame? = java.awt.Frame.getFrames().filterIsInstance<MainFrame>().lastOrNull { it.isShowing }
  }
}
