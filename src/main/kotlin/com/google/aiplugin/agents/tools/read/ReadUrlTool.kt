/*
 * Serves a tool that fetches one http or https address and answers with its text. The handler asks
 * for permission for that one URL, posts a progress payload, and rejects other schemes before any
 * network call. It downloads on the IO dispatcher and turns an IOException into an error response
 * so the exception does not escape. HTML pages are reduced to plain text by toPlainText before the
 * answer is cut to MAX_READ_CHARS, so the limit counts visible text rather than markup.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.UrlPermission
import com.google.studiobot.agentsdk.tools.SimplePayloadWithPermissions
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.util.io.HttpRequests
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ReadUrlArgs(@ToolArgument("The http or https address of the page to read.") val url: String)

@ToolDescription(
  summary = "Reads a web page or another text document at a URL.",
  description = "Fetches the URL and answers with its text; HTML tags are left out. A longer text is cut off after $MAX_READ_CHARS characters.",
  examples = ["read_url(url = \"https://developer.android.com/jetpack/compose\")"],
)
@ToolResult("The text of the page.")
class ReadUrlTool : Tool<ReadUrlArgs> {
  override val name: String = "read_url"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "ReadUrlPayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ReadUrlArgs>>
    get() = SimplePayloadWithPermissions.serializer(ReadUrlArgs.serializer())

  override fun createHandler(context: ToolContext, args: ReadUrlArgs): ToolHandler =
    object : ToolHandler {
      // The request carries args.url exactly as given, so whatever is granted applies to this
      // address.
      override suspend fun getPermissionRequest(): PermissionRequest = UrlPermission.UrlPermissionRequest(args.url)

      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // Posted before validation so that even a rejected call shows what it tried to read.
        step.updatePayload(SimplePayloadWithPermissions(args, thinking = "Reading ${args.url}", progressText = "Read ${args.url}"))
        if (!args.url.startsWith("http://") && !args.url.startsWith("https://")) {
          step.setResponse(Response.error("Not an http or https URL: ${args.url}", ToolExecutionStatus.INVALID_URL))
          return
        }
        val text =
          try {
            // HttpRequests blocks while connecting and reading, so the call runs on
            // Dispatchers.IO. readString reads the whole body into memory before any cut is made.
            withContext(Dispatchers.IO) { HttpRequests.request(args.url).connect { it.readString() } }
          } catch (e: IOException) {
            step.setResponse(Response.error("Cannot read ${args.url}: ${e.message}", ToolExecutionStatus.ERR_IO_EXCEPTION))
            return
          }
        step.setResponse(Response.success(toPlainText(text).take(MAX_READ_CHARS)))
      }
    }

  /** [page] without its scripts, styles and tags, one blank line at most between paragraphs. */
  private fun toPlainText(page: String): String {
    // Anything without an "<html" marker, such as plain text or JSON, is returned untouched,
    // whitespace included.
    if (!page.contains("<html", ignoreCase = true)) return page
    // Script and style blocks are removed first, whole. The (?is) flags let "." cross lines and
    // ignore case, and the backreference \1 makes "<script ...>" end only at "</script>". Entities
    // are decoded after the tags are gone, so an encoded "&lt;b&gt;" survives as "<b>". &amp; is
    // decoded last, so "&amp;lt;" becomes "&lt;" rather than "<". Finally each line is trimmed and
    // runs of three or more newlines shrink to two, so "a\n\n\n\nb" becomes "a\n\nb".
    return page.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), "").replace(Regex("<[^>]+>"), "")
      .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
      .lines().map { it.trim() }.joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
  }
}
