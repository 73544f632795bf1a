/*
 * Implements the generate_image agent tool. The handler resolves the conversation's model and asks
 * its OpenAI images endpoint for one base64 image of the requested size. It writes the image as a
 * PNG under the project and returns the file path as the tool result.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.backends.openai.OpenAiModelApi
import com.android.studio.ml.npa.tools.import_.common.AndroidResourceMigrationUtils
import com.android.studio.ml.npa.tools.import_.common.ImportedResourceWriter
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.openai.models.images.ImageGenerateParams
import java.io.File
import java.util.Base64
import kotlinx.coroutines.future.await
import kotlinx.serialization.KSerializer

@ToolDescription(
  summary = "Generates an image from a description and saves it as a PNG file.",
  description = "Asks the conversation model's provider for an image of the given size, style and content. An APP_RESOURCE image is " +
    "saved as app/src/main/res/drawable/<imageName>.png (R.drawable.<imageName>), a UI_DESIGN mockup as .agent/designs/<imageName>.png.",
)
@ToolResult(description = "The path of the saved PNG file.")
class GenerateImageTool : Tool<GenerateImageArgs> {
  override val name = "generate_image"
  override val serializationId = "SimplePayload_GenerateImageTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<GenerateImageArgs>>
    get() = SimplePayload.serializer(GenerateImageArgs.serializer())

  override fun createHandler(context: ToolContext, args: GenerateImageArgs): ToolHandler =
    ImportedResourceWriter.handler(args, "Generating image ${args.imageName}", "Image ${args.imageName} generated.") {
      // Only OpenAI-backed conversation models can generate images; any other model raises an
      // error before any request is made.
      val model = context.conversation.resolveModel() as? OpenAiModelApi ?: error("the model's provider has no image endpoint")
      val params = ImageGenerateParams.builder()
        .model(model.config.id)
        .prompt("${args.imageContentDescription}\nStyle: ${args.imageStyle}")
        .size("${args.imageWidth}x${args.imageHeight}")
        .responseFormat(ImageGenerateParams.ResponseFormat.B64_JSON)
        .build()
      // Uses the first returned image; an empty data list or a missing base64 field raises an
      // error.
      val image = model.client.value.images().generate(params).await().data().orElse(emptyList()).firstOrNull()?.b64Json()?.orElse(null)
        ?: error("the provider returned no image")
      // The file name uses the sanitized name, not imageName as given.
      val name = AndroidResourceMigrationUtils.sanitizeResourceName(args.imageName, "img_")
      // Any image type other than APP_RESOURCE goes to .agent/designs.
      val folder = if (args.imageType == ImageType.APP_RESOURCE) "app/src/main/res/drawable" else ".agent/designs"
      val file = File(context.project.basePath, "$folder/$name.png")
      // Creates missing folders; an existing file of that name is overwritten.
      file.parentFile.mkdirs()
      file.writeBytes(Base64.getDecoder().decode(image))
      file.path
    }
}
