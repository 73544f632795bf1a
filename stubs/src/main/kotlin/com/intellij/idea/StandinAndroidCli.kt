// Stand-in for the Android CLI and its server in the IDE (com.android.cliserver): a command of the CLI with its
// arguments (Main's start option `--cli COMMAND ARG...`) goes as its request to the registered cliActionHandler
// of its type. The one command: `render-compose-preview FILE COMPOSABLE OUT` renders the @Preview of COMPOSABLE in
// FILE (a path in the project) and writes the answer's image to OUT (a PNG) and its semantics beside it (OUT's
// name with `.txt`); a failing command gives the handler's error.
package com.intellij.idea

import com.android.cliserver.CliActionHandler
import com.android.tools.idea.cli.studio.CommandType
import com.android.tools.idea.cli.studio.RenderComposePreviewResponse
import com.android.tools.idea.cli.studio.renderComposePreviewRequest
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.nameWithoutExtension

object StandinAndroidCli {
  /** Sends the command [args] to its registered handler; the files written, or the handler's error thrown. */
  fun send(project: Project, args: List<String>): List<Path> {
    val (command, file, composable, output) = args.also { require(it.firstOrNull() == "render-compose-preview" && it.size == 4) { "Usage: --cli render-compose-preview FILE COMPOSABLE OUT" } }
    val type = CommandType.valueOf(command.uppercase().replace('-', '_'))
    val handler = CliActionHandler.EP_NAME.extensionList.firstOrNull { it.type == type.number } ?: error("No handler for $command")
    val request = renderComposePreviewRequest { filePath = Paths.get(project.basePath!!).resolve(file).toString(); this.composable = composable }
    val response = RenderComposePreviewResponse.parseFrom(handler.handle({ project }, request.toByteArray()))
    val image = Paths.get(output).toAbsolutePath()
    val semantics = image.resolveSibling("${image.nameWithoutExtension}.txt")
    Files.write(image, response.imageData.toByteArray())
    Files.writeString(semantics, response.semantics)
    return listOf(image, semantics)
  }
}
