// Stand-in for the Android IDE's Compose preview design surface and its issue panel, beside the editor of a
// Kotlin file with @Previews: each preview rendered by the stand-in renderer (through the plug-in's
// ComposeRenderer) as its image, again after the file's text changes; the picked one (the first until another is
// clicked, kept while it exists) is the scene view of the main window's data context, and its right-click menu offers
// the design surface's AI actions (Android.Designer.ComposePreview.AiActions). Below, the picked preview's visual lint issues (VisualLintService)
// with the issue panel's "Fix with AI" button (FixVisualLintIssuesPanelAction) for its composable.
package com.intellij.idea

import com.android.studio.ml.designer.compose.preview.agents.actions.FixVisualLintIssuesPanelAction
import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer
import com.android.tools.idea.common.error.VisualLintIssueNode
import com.android.tools.idea.common.model.NlDataProvider
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.common.surface.SceneView
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintService
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiTreeChangeAdapter
import com.intellij.psi.PsiTreeChangeEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.idea.base.util.GenericPsiUtils
import org.jetbrains.kotlin.psi.KtFile

/**
 * Every preview of the file is rendered one after another inside runBlocking on the calling
 * thread. When the file's PSI changes, that thread is the Swing thread, so the window waits for
 * every render, whereas the IDE's design surface renders previews in the background.
 */
class StandinPreviewPanel private constructor(private val frame: MainFrame, file: VirtualFile, editor: JComponent, previews: List<Preview>) :
  JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editor, null) {
  /** A preview of the file: its name, its composable, and its scene, image and visual lint issues, or its render's error. */
  class Preview(val name: String, val composable: String, val sceneView: SceneView?, val label: JLabel, val issues: List<VisualLintIssueNode>)

  var previews: List<Preview> = emptyList()
    private set

  var picked: Preview? = null
    private set

  private val cards = Box.createVerticalBox()

  private val issues = JList<VisualLintIssueNode>().apply {
    cellRenderer = DefaultListCellRenderer().let { r -> ListCellRenderer { list, node, i, selected, focus -> r.getListCellRendererComponent(list, "${node.issue.summary}: ${node.issue.description}", i, selected, focus) } }
  }
  private val issueTitle = JLabel()

  /** The issue panel: the selected issue is its data context's selected item, the rest is the main window's. */
  private val issuePanel = object : JPanel(BorderLayout()), DataContext {
    override fun getData(dataId: String): Any? = if (dataId == PlatformDataKeys.SELECTED_ITEM.name) issues.selectedValue else frame.dataContext().getData(dataId)
  }

  init {
    issuePanel.add(issueTitle, BorderLayout.NORTH)
    issuePanel.add(JScrollPane(issues), BorderLayout.CENTER)
    setRightComponent(JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(cards), issuePanel).apply { resizeWeight = 0.7 })
    resizeWeight = 0.6
    show(previews)
    // As the IDE's design surface, the previews are rendered again after the file's text changes (saved, reloaded or
    // written by the agent): once its PSI, which the renderer reads, follows the new text.
    PsiManager.getInstance(frame.host.project).addPsiTreeChangeListener(object : PsiTreeChangeAdapter() {
      override fun childrenChanged(event: PsiTreeChangeEvent) {
        if (event.file?.virtualFile?.path == file.path) SwingUtilities.invokeLater { if (!frame.host.project.isDisposed) render(frame, file)?.let(::show) }
      }
    }, frame.host.disposable)
  }

  /** Shows [previews] in place of the previous ones, keeping the picked preview where it still exists (else the first). */
  private fun show(previews: List<Preview>) {
    this.previews.forEach { it.sceneView?.sceneManager?.let(Disposer::dispose) }
    this.previews = previews
    cards.removeAll()
    previews.forEach { preview ->
      cards.add(preview.label.apply {
        addMouseListener(object : MouseAdapter() {
          override fun mousePressed(e: MouseEvent) = click(e)
          override fun mouseReleased(e: MouseEvent) = click(e)
          private fun click(e: MouseEvent) {
            if (preview.sceneView == null) return
            pick(preview)
            if (e.isPopupTrigger) menu().show(e.component, e.x, e.y)
          }
        })
      })
    }
    cards.revalidate()
    cards.repaint()
    val rendered = previews.filter { it.sceneView != null }
    (rendered.firstOrNull { it.name == picked?.name } ?: rendered.firstOrNull())?.let(::pick)
  }

  /** Picks [preview] on the surface and lists its issues with the issue panel's Fix with AI button for its composable. */
  fun pick(preview: Preview) {
    picked = preview
    previews.forEach { it.label.border = BorderFactory.createLineBorder(if (it == preview) Color.BLUE else Color.LIGHT_GRAY, 3) }
    issueTitle.text = "Visual Lint of ${preview.name}: ${preview.issues.size} issue(s)"
    issues.setListData(preview.issues.toTypedArray())
    val action = FixVisualLintIssuesPanelAction(preview.composable)
    val e = AnActionEvent.createEvent(action, issuePanel, "IssuePanel").also(action::update)
    (issuePanel.layout as BorderLayout).getLayoutComponent(BorderLayout.SOUTH)?.let(issuePanel::remove)
    issuePanel.add(action.createCustomComponent(e.presentation, e.place).apply { isVisible = e.presentation.isVisible; isEnabled = e.presentation.isEnabled }, BorderLayout.SOUTH)
    issuePanel.revalidate()
    issuePanel.repaint()
  }

  /** The picked preview's right-click menu: the design surface's AI actions in the main window's context. */
  fun menu(): JPopupMenu =
    JPopupMenu().apply {
      val group = ActionManager.getInstance().getAction("Android.Designer.ComposePreview.AiActions") as ActionGroup
      MainFrame.menuItems(group, frame.dataContext(), "DesignSurface").forEach { add(it) }
    }

  companion object {
    /** [editor] with the rendered previews of [file] beside it, or [editor] alone when [file] is not a Kotlin file with @Previews. */
    fun beside(frame: MainFrame, file: VirtualFile, editor: JComponent): JComponent {
      val previews = render(frame, file)
      return if (previews.isNullOrEmpty()) editor else StandinPreviewPanel(frame, file, editor, previews)
    }

    /** The @Previews of [file] rendered from its current text, or null when it is not a Kotlin file of a module. */
    private fun render(frame: MainFrame, file: VirtualFile): List<Preview>? {
      val project = frame.host.project
      val psiFile = runReadAction { PsiManager.getInstance(project).findFile(file) } as? KtFile ?: return null
      val module = runReadAction { GenericPsiUtils.getModule(psiFile) } ?: return null
      return runBlocking {
        AnnotationFilePreviewElementFinder.findPreviewElements(project, file).flatMap { it.resolve() }.map { instance ->
          var model: NlModel? = null
          val name = instance.displaySettings.name
          when (val response = ComposeRenderer.render(project, instance, psiFile, module, nlModelConsumer = { model = it })) {
            is ComposeRenderer.ComposeRendererResponse.Error -> Preview(name, name, null, JLabel("$name: ${response.toUserFacingMessage()}"), emptyList())
            is ComposeRenderer.ComposeRendererResponse.Success -> {
              model!!.dataProvider = object : NlDataProvider {
                @Suppress("UNCHECKED_CAST")
                override fun <T> getData(key: DataKey<T>): T? = if (key == PREVIEW_ELEMENT_INSTANCE) instance as T else null
              }
              val sceneManager = LayoutlibSceneManager(model!!).also { it.viewInfos = response.renderResult.rootViews }
              Disposer.register(frame.host.disposable, sceneManager)
              val label = JLabel(name, response.renderResult.renderedImage.copy?.let(::ImageIcon), JLabel.CENTER).apply { verticalTextPosition = JLabel.BOTTOM; horizontalTextPosition = JLabel.CENTER }
              val issues = VisualLintService.getInstance(project).analyze(response.renderResult).map(::VisualLintIssueNode)
              Preview(name, instance.methodFqn.substringAfterLast('.'), SceneView(sceneManager), label, issues)
            }
          }
        }
      }
    }
  }
}
