package com.android.studio.ml.npa.tools.import_.common

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.project.Project
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.w3c.dom.Element

/** Writes what the import tools migrate into the Android project's app module: resource files, and entries merged into values files. */
object ImportedResourceWriter {
  val json = Json { prettyPrint = true }

  /** The Android project a migration writes into: [targetProjectPath], else the project's folder. */
  fun targetRoot(targetProjectPath: String, project: Project): File = File(targetProjectPath.trim().ifBlank { project.basePath.orEmpty() })

  fun resDir(targetRoot: File): File = File(targetRoot, "app/src/main/res")

  /** The drawable folder of an image drawn at [scale] times a point (iOS and React Native's @2x, @3x, Flutter's 1.5x/). */
  fun drawableFolder(scale: Double): String =
    when (scale) {
      1.0 -> "drawable-mdpi"
      1.5 -> "drawable-hdpi"
      2.0 -> "drawable-xhdpi"
      3.0 -> "drawable-xxhdpi"
      4.0 -> "drawable-xxxhdpi"
      else -> "drawable"
    }

  /** The values folder of [locale] (`de`, `pt-BR`, `zh-Hans`); the default folder for none, `Base` or English. */
  fun valuesFolder(locale: String?): String {
    val parts = locale.orEmpty().split('-', '_').filter { it.isNotEmpty() }
    return when {
      parts.isEmpty() || parts[0].equals("base", true) || parts[0].equals("en", true) && parts.size == 1 -> "values"
      parts.size == 1 -> "values-${parts[0].lowercase()}"
      parts[1].length == 2 -> "values-${parts[0].lowercase()}-r${parts[1].uppercase()}"
      else -> "values-b+" + parts.joinToString("+")
    }
  }

  /** Copies [source] to res/[folder]/[name] with the source's extension; returns the copy. */
  fun copyResource(source: File, resDir: File, folder: String, name: String): File =
    source.copyTo(File(File(resDir, folder), "$name.${source.extension.lowercase()}"), overwrite = true)

  /**
   * Adds each of [entries] (a resource name and its escaped value) as a [tag] to res/[folder]/[fileName], leaving the entries
   * already there as they are; returns the names added.
   */
  fun mergeValues(resDir: File, folder: String, fileName: String, tag: String, entries: Map<String, String>): List<String> {
    val file = File(File(resDir, folder), fileName)
    val text = if (file.isFile) file.readText() else "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n</resources>\n"
    val added = entries.filterKeys { "name=\"$it\"" !in text }
    if (added.isEmpty()) return emptyList()
    val end = text.lastIndexOf("</resources>")
    file.parentFile.mkdirs()
    file.writeText(text.substring(0, end) + added.entries.joinToString("") { (name, value) -> "    <$tag name=\"$name\">$value</$tag>\n" } + text.substring(end))
    return added.keys.toList()
  }

  /** The root element of the XML [file], its DTD (a plist's names one on the web) not loaded. */
  fun parseXml(file: File): Element =
    DocumentBuilderFactory.newInstance()
      .apply {
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      }
      .newDocumentBuilder().parse(file).documentElement

  /** A handler that shows [thinking] while [work] runs off the UI thread, then answers its text, or an error with what it threw. */
  fun <T> handler(args: T, thinking: String, done: String, work: suspend () -> String): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(SimplePayload(args, thinking = thinking, progressText = done))
        step.setResponse(
          try {
            Response.success(withContext(Dispatchers.IO) { work() })
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Response.error("$thinking failed: ${e.message}")
          }
        )
      }
    }
}
