package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.SmlBundle
import com.android.tools.adtui.ImageUtils
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Renders a generated in-memory Jetpack Compose prototype, returning the images and UI hierarchy if successful",
  description =
    """

    Renders a generated in-memory Jetpack Compose prototype, returning the images and UI hierarchy if successful.

    Use this tool to prototype Jetpack Compose code and show visuals to the user.
    This is preferred for design exploration and UI changes. You do not have to show
    the code to the user unless asked to do so.

    FAILURE TO FOLLOW THESE CRITICAL INSTRUCTIONS WILL RESULT IN CRASHES OR POOR UX.
    YOU MUST OBEY EVERY RULE:

    ### Prototyping & Component Reuse (DO NOT edit actual project files):
    1. SHOWING UI: To display an existing component unchanged, simply import and call it.
    2. TARGETED COPYING: To modify a component, maximize reuse. Only copy the specific
    @Composable functions that require changes. Import and call all unmodified
    components (parents, siblings, children) directly from the project.
    - Visibility Check: If an unmodified component is `private` in the project, you
    cannot import it. You MUST copy its implementation instead.
    3. MAINTAIN FIDELITY: When copying code, duplicate its original logic, paddings,
    colors, and elevations exactly.

    ### Technical Requirements (Compilation & Execution):
    1. MULTIPLE PREVIEWS: You can provide multiple @Preview functions (e.g., Light/Dark mode,
    phone vs. tablet, or different states) or Multipreview annotations. All @Preview-annotated
    functions in `code` are automatically discovered and rendered.
    2. DEVICE CONFIGURATION VIA @Preview PARAMETERS:
      - Use standard Compose @Preview parameters to configure devices rather than manual
      wrapper containers or fake borders:
      * Built-in Presets: `device = Devices.PHONE`, `device = Devices.TABLET`,
      `device = Devices.FOLDABLE`, `device = Devices.DESKTOP`.
      * Custom Specifications: `device = "spec:width=1280dp,height=800dp,dpi=240"` or
      `device = "spec:parent=pixel_tablet"`.
      * System Bars: Use `showSystemUi = true` to render realistic Android status and
      navigation bars.
    3. AVOID NESTED SCROLLING: If inner components scroll (e.g., LazyColumn or verticalScroll),
    DO NOT apply Modifier.verticalScroll on unconstrained roots. Let the device viewport
    or @Preview(heightDp = ...) provide the height bounds.
    4. PACKAGE DECLARATION:
    - DO NOT include a package declaration. Always omit the package statement entirely.
    The tool harness automatically scopes the code within the contextFilePath module.
    5. IMPORTS:
    - Explicitly import all project-specific composables, themes, and models used in your code.
    - Include `androidx.compose.ui.tooling.preview.Devices` when targeting specific devices.
    6. DEPENDENCIES & ASSETS: Only import symbols and libraries verified in the project's build dependencies.

    ### UX & Presentation Requirements (Visuals & Layout):
    1. CHAT BLENDING: Keep the outer background of your @Previews transparent so
       components and rounded device frames blend seamlessly with any chat theme.
       Do NOT set `showBackground = true` or `backgroundColor` on `@Preview`, and do
       NOT wrap standalone components (such as buttons, cards, or chips) or simulated
       device frames in an outer `Surface` or `Modifier.background(...)` container.
       Call standalone components directly inside the theme (e.g., `MaterialTheme { MyButton() }`),
       and apply screen/surface backgrounds only when rendering a full screen or inside
       a clipped container itself.
    2. SCALING & LABELLING:
    - DO NOT use `Modifier.scale()`. The chat interface automatically scales rendered previews to fit.
    - Always supply `@Preview(name = "...")` with a concise, user-friendly title for each variation (e.g., `"Theme Palette (Dark)"` or `"Compact Card"`). These names are displayed directly to the user as labels above each preview in the chat—keep them natural and avoid technical function names or code identifiers.


    """,
  examples =
    ["""
        _NAME_(
          code = ""${'"'}
            import androidx.compose.runtime.*
            import androidx.compose.material3.*
            import androidx.compose.foundation.layout.*
            import androidx.compose.ui.Modifier
            import androidx.compose.ui.unit.dp
            import androidx.compose.ui.tooling.preview.Preview

            @Composable
            fun ProductCard(title: String, price: String) {
                Card {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = title, style = MaterialTheme.typography.titleMedium)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(text = price, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            @Preview(name = "Product Card Light")
            @Composable
            fun ProductCardLightPreview() {
                MaterialTheme {
                    ProductCard("Wireless Headphones", "\$99.99")
                }
            }

            @Preview(name = "Product Card Dark")
            @Composable
            fun ProductCardDarkPreview() {
                MaterialTheme(colorScheme = darkColorScheme()) {
                    ProductCard("Wireless Headphones", "\$99.99")
                }
            }
          ""${'"'},
          contextFilePath = "/path/to/project/src/main/java/com/example/MainActivity.kt"
        )
        """]
)
@ToolResult(
  description = "Rendered preview image blobs and UI hierarchy semantics for each requested composable."
)
class ShowInMemoryComposePreviewTool(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : Tool<ShowInMemoryComposePreviewToolArgs> {
  override val name: String = "show_in_memory_compose_preview"

  override val isReadOnly: Boolean = false

  override val serializationId: String =
    "ShowInMemoryComposePreviewToolPayload_ShowInMemoryComposePreviewTool"

  override val payloadSerializer: KSerializer<out ToolCallPayload<ShowInMemoryComposePreviewToolArgs>>
    get() = Payload.serializer()

  override fun createHandler(
    context: ToolContext,
    args: ShowInMemoryComposePreviewToolArgs,
  ): ToolHandler = Handler(context, args, ioDispatcher)

  @Serializable
  @SerialName("ShowInMemoryComposePreviewToolPayload")
  data class Payload(
    override val args: ShowInMemoryComposePreviewToolArgs,
    val imageBlobs: List<@Serializable(with = BlobSerializer::class) Blob?> = emptyList(),
    val semanticsList: List<String?> = emptyList(),
    val labels: List<String> = emptyList(),
    val error: String? = null,
  ) : ToolCallPayload<ShowInMemoryComposePreviewToolArgs> {
    override val icon: ToolIconEnum = ToolIconEnum.IMAGE

    override val runningDisplayText: String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.running")

    override val completedDisplayText: String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.completed")
  }

  class Handler(
    internal val context: ToolContext,
    private val args: ShowInMemoryComposePreviewToolArgs,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  ) : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(Payload(args = args))

      val responses = ComposeInMemoryPreviewRenderer.renderPreviews(
        project = context.project,
        code = args.code,
        contextFilePath = args.contextFilePath
      )

      if (responses.isEmpty()) {
        val errorMsg = "Rendering returned no results."
        step.updatePayload(Payload(args = args, error = errorMsg))
        step.setResponse(Response.error(errorMsg, ToolExecutionStatus.ERROR_OCCURRED))
        return
      }

      val (imageBlobs, semanticsList) = processRenderResponses(responses)

      val validImageBlobs = imageBlobs.filterNotNull()
      if (validImageBlobs.isEmpty()) {
        val errorMsg =
          responses.firstNotNullOfOrNull { it as? ComposeRenderer.ComposeRendererResponse.Error }
            ?.errorMessage
            ?: "Failed to produce preview images."
        step.updatePayload(Payload(args = args, error = errorMsg))
        step.setResponse(Response.error(errorMsg, ToolExecutionStatus.ERROR_OCCURRED))
        return
      }

      val labels = responses.map { it.displayName ?: "" }

      step.updatePayload(
        Payload(
          args = args,
          imageBlobs = imageBlobs,
          semanticsList = semanticsList,
          labels = labels
        )
      )

      val responseMsg = buildResponseMessage(labels, imageBlobs, semanticsList)
      step.setResponse(
        Response.success(
          response = responseMsg,
          blobs = validImageBlobs
        )
      )
    }

    internal fun buildResponseMessage(
      labels: List<String>,
      imageBlobs: List<Blob?>,
      semanticsList: List<String>
    ): String {
      val sb = StringBuilder()
      val successCount = imageBlobs.count { it != null }
      sb.append("Rendered $successCount preview(s).")

      for (i in imageBlobs.indices) {
        if (imageBlobs[i] != null) {
          val label = labels.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "Preview ${i + 1}"
          val semantics = semanticsList.getOrNull(i)?.trimEnd()?.takeIf { it.isNotBlank() }
          sb.append("\n\n### $label")
          if (semantics != null) {
            sb.append("\n$semantics")
          }
        }
      }
      return sb.toString()
    }

    internal suspend fun processRenderResponses(
      responses: List<ComposeRenderer.ComposeRendererResponse>,
    ): Pair<List<Blob?>, List<String>> =
      withContext(ioDispatcher) {
        responses
          .map { response ->
            when (response) {
              is ComposeRenderer.ComposeRendererResponse.Success -> {
                val imageBlob =
                  extractAndEncodeImage(response)?.let {
                    Blob(bytes = it, mimeType = "image/png")
                  }
                val uiHierarchyText =
                  if (response.accessibilityData != null) {
                    ComposeSemanticsTransformer.transformSemantics(
                      semanticsNode = response.accessibilityData,
                      imageWidth = response.renderResult.imageWidth,
                    )
                  } else {
                    ""
                  }
                Pair(imageBlob, uiHierarchyText)
              }

              is ComposeRenderer.ComposeRendererResponse.Error -> Pair(null, "")
            }
          }
          .unzip()
      }

    internal fun extractAndEncodeImage(
      response: ComposeRenderer.ComposeRendererResponse.Success
    ): ByteArray? {
      val sourceImage = response.renderResult.renderedImage.copy ?: return null

      val processedImage =
        if (response.isRound) {
          ImageUtils.ellipticalClip(sourceImage, null)
        } else {
          sourceImage
        }

      return ByteArrayOutputStream(65_536).use { outputStream ->
        if (ImageIO.write(processedImage, "png", outputStream)) outputStream.toByteArray() else null
      }
    }
  }
}
