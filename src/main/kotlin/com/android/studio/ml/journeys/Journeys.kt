/*
 * Reads and writes journey files: XML documents with a journey root holding a name, a description
 * and a list of action lines. parse loads text into a JourneyDomElement, and toElement and write
 * turn it back into text, so callers read a file, change the element's fields and write it back
 * whole. JourneyUtils also decides which files open as journeys and whether the feature is on. The
 * status, menu item and execution listener types, with the message-bus topic, carry run state to
 * the editor.
 */
package com.android.studio.ml.journeys

import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.messages.Topic
import com.intellij.util.xml.DomFileDescription
import org.jdom.Element
import org.jetbrains.jewel.ui.icon.IconKey

/** The root `journey` element of a journey file: `<name>`, `<description>` and `<actions>` of `<action>` lines. */
class JourneyDomElement(root: Element) {
  /**
   * A missing child gives the empty string, so a journey without a name still loads.
   */
  var name: String = root.getChild("name")?.value.orEmpty()
  var description: String = root.getChild("description")?.value.orEmpty()
  /**
   * Only direct <action> children of <actions> count, in document order. Other children are
   * dropped, and a missing <actions> gives an empty list.
   */
  var actions: List<String> = root.getChild("actions")?.children?.filter { it.name == "action" }?.map { it.value } ?: emptyList()

  /** The journey as a `journey` element. */
  fun toElement(): Element =
    JDOMUtil.element(JourneyUtils.JOURNEY_ROOT_TAG).apply {
      // The this@ label is needed because the JDOM Element being built has a name property of its
      // own.
      addContent(textElement("name", this@JourneyDomElement.name))
      addContent(textElement("description", description))
      addContent(JDOMUtil.element("actions").apply { actions.forEach { addContent(textElement("action", it)) } })
    }

  /**
   * An empty text is written as an empty element, which reads back as the empty string.
   */
  private fun textElement(tag: String, text: String): Element = JDOMUtil.element(tag).also { if (text.isNotEmpty()) JDOMUtil.addText(it, text) }
}

object JourneyUtils {
  const val JOURNEY_ROOT_TAG = "journey"

  /** Files named so are journeys even before they hold a `journey` root, such as a new, empty one. */
  const val JOURNEY_FILE_SUFFIX = ".journey.xml"

  /** Journeys show while either way of running them is on. */
  fun isJourneysEnabled(): Boolean = StudioFlags.JOURNEYS_AGENT_EXECUTION.get() || StudioFlags.JOURNEYS_TEST_SUITE_EXECUTION.get()

  /**
   * A file with no root tag, such as an empty one, gives false.
   */
  fun hasJourneyRootTag(file: XmlFile): Boolean = file.rootTag?.name == JOURNEY_ROOT_TAG

  /** Whether [file] opens in the journeys editor: named as a journey, or claimed by the journey DOM description. */
  fun isJourneyFile(project: Project, file: VirtualFile): Boolean =
    file.name.endsWith(JOURNEY_FILE_SUFFIX) ||
      ((PsiManager.getInstance(project).findFile(file) as? XmlFile)?.let { DomFileDescription.findFor(it) } is JourneysDomFileDescription)

  /** The journey in [text], or null when it is no journey (empty, not XML, or another root). */
  fun parse(text: String): JourneyDomElement? =
    runCatching { JDOMUtil.load(text) }.getOrNull()?.takeIf { it.name == JOURNEY_ROOT_TAG }?.let(::JourneyDomElement)

  /** The text of a new journey named after [file]. */
  fun newJourney(file: VirtualFile): JourneyDomElement =
    JourneyDomElement(JDOMUtil.element(JOURNEY_ROOT_TAG)).apply {
      // Strips .journey.xml, or else a plain .xml: both "login.journey.xml" and "login.xml" become
      // "login".
      name = file.name.removeSuffix(JOURNEY_FILE_SUFFIX).removeSuffix(".xml")
      description = ""
      // Starts with one empty action, so the written journey holds a single empty <action/>.
      actions = listOf("")
    }

  fun write(journey: JourneyDomElement): String = JDOMUtil.writeElement(journey.toElement()) + "\n"
}

/** Where an action's last run stands. */
enum class TestStatus {
  NONE,
  SCHEDULED,
  LOADING,
  PASSED,
  FAILED,
  SKIPPED,
  CANCELLED,
}

/** An entry of an action's context menu. */
data class JourneyMenuItemData(
  val iconKey: IconKey,
  val menuText: String,
  val placeholderText: String? = null,
  val enabled: Boolean = true,
  val addSeparatorAfter: Boolean = false,
  val onClick: () -> Unit,
)

/** Runs of journey files through the agent: started, then finished with the conversation's error (null when it ended without one). */
interface JourneyExecutionListener {
  fun journeyStarted(file: VirtualFile)

  fun journeyFinished(file: VirtualFile, error: Throwable?)
}

/**
 * Editors subscribe to this topic to learn when an agent run of their own file starts and ends.
 */
@JvmField val JOURNEY_EXECUTION_TOPIC: Topic<JourneyExecutionListener> = Topic.create("Journey execution", JourneyExecutionListener::class.java)
