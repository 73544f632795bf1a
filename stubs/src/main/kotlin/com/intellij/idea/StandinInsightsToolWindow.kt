// Stand-in for the Android IDE's App Quality Insights tool window: the crashes of the project's
// `*.crash.txt` files (a header of `Title:`, `Manufacturer:`, `Model:` and `Android:` lines, a blank
// line, then the stack trace), each with the buttons that the registered AgentActionContributors add.
package com.intellij.idea

import com.android.tools.idea.insights.ai.AgentActionContributor
import com.android.tools.idea.insights.model.event.Device
import com.android.tools.idea.insights.model.event.Event
import com.android.tools.idea.insights.model.event.EventData
import com.android.tools.idea.insights.model.event.OperatingSystemInfo
import com.android.tools.idea.insights.model.issue.AppInsightsCrash
import com.android.tools.idea.insights.model.issue.IssueDetails
import com.android.tools.idea.insights.model.issue.Source
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.launch

/** A crash read from a crash file: the issue and its one event. */
class StandinCrash(val issue: AppInsightsCrash, val event: Event) {
  companion object {
    /** The crash of a `*.crash.txt` file's [text]. */
    fun parse(text: String): StandinCrash {
      val header = text.substringBefore("\n\n").lines().associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim() }
      val device = Device(header["manufacturer"].orEmpty(), header["model"].orEmpty())
      val event = Event(EventData(device, OperatingSystemInfo(header["android"].orEmpty())), text.substringAfter("\n\n", "").trim())
      // Each issue gets just the one event read from its file, with a fixed source, where the
      // Android IDE's App Quality Insights window lists an issue's many events from Crashlytics or
      // Android vitals.
      return StandinCrash(AppInsightsCrash(Source("Crash file"), IssueDetails(header["title"].orEmpty())), event)
    }

    /** The crashes of the crash files under [dir]. */
    fun findAll(dir: Path): List<Pair<Path, StandinCrash>> =
      Files.walk(dir).use { paths -> paths.filter { it.name.endsWith(".crash.txt") }.sorted().toList() }.map { it to parse(it.readText()) }
  }
}

class StandinInsightsToolWindow : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    fun refresh() {
      list.removeAll()
      for ((path, crash) in StandinCrash.findAll(Path.of(project.basePath!!))) {
        list.add(JLabel("${crash.issue.issueDetails.title} (${path.name})"))
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
        for (action in AgentActionContributor.EP_NAME.extensionList.flatMap { it.provideActions(crash.event, crash.issue, project) }) {
          buttons.add(JButton(action.name).apply { addActionListener { StandinHost.current!!.projectScope.launch { action.action() } } })
        }
        list.add(buttons)
      }
      list.revalidate()
      list.repaint()
    }
    refresh()
    val panel = JPanel(BorderLayout())
    panel.add(JButton("Refresh").apply { addActionListener { refresh() } }, BorderLayout.NORTH)
    panel.add(JScrollPane(list), BorderLayout.CENTER)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, null, false))
  }
}
