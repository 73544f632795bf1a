package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.resolveFileIconByName
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.android.studio.ml.bot.ui.compose.components.localProject
import com.android.studio.ml.bot.ui.compose.timeline.messages.CustomDiffBlockRenderer
import com.android.tools.adtui.compose.markdownFactory
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactFileExtension
import com.google.aiplugin.agents.tools.write.DeleteFileToolPayload
import com.google.aiplugin.agents.tools.write.MoveFileToolPayload
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.convertArtifactToTitle
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.MultiFileEditToolPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.fromExtension
import com.google.studiobot.datamodel.data.markdownLanguageName
import com.intellij.util.IconUtil

import java.io.File

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Helper to get the file item count of a [ToolCallPayload] that represents a file edit. */
internal fun getMultiFileItemCount(payload: ToolCallPayload<*>): Int =
  when (payload) {
    is DeleteFileToolPayload -> payload.fileEdits.size.takeIf { it > 0 } ?: payload.args.absolutePaths.size
    is MoveFileToolPayload -> payload.args.sourcePaths.size
    is MultiFileEditToolPayload -> payload.fileEdits.size
    else -> 1
  }

/** Helper to get the file icon for a given [path]. */
private fun getFileIcon(path: String): KnownIcon? {
  // Artifacts get a fixed documentation icon before any file lookup, so they never depend on the
  // file existing.
  if (isArtifact(path)) return KeyedIcon(AllIconsKeys.Toolwindows.Documentation)
  val fileName = File(path).name

  // The file may not exist yet or may be deleted, in which case the icon falls back to a
  // name-based guess.
  val virtualFile = findVirtualFile(path)
  val fileIcon =
    if (virtualFile != null) IconUtil.computeFileIcon(virtualFile, 0, null) ?: resolveFileIconByName(fileName)
    else resolveFileIconByName(fileName)

  // Null when no icon could be resolved or converted, so callers must handle a missing icon.
  return fileIcon?.toKeyedIconOrNull(FileEditToolPayloadRenderer::class.java)
}

/** Helper to return a list of [MultiFileDisplayItem] for a given [payload]. */
internal fun getMultiFileDisplayItems(payload: ToolCallPayload<*>): List<MultiFileDisplayItem> =
  when (payload) {
    is DeleteFileToolPayload -> {
      // Results exist only after the tool ran; before that the requested paths are listed without
      // diff counts.
      if (payload.fileEdits.isNotEmpty()) {
        payload.fileEdits.map { result ->
          MultiFileDisplayItem(
            path = result.absolutePath,
            fileName = result.displayFileName ?: File(result.absolutePath).name,
            icon = getFileIcon(result.absolutePath),
            diffMinus = result.diffInfo?.minus,
            diffPlus = result.diffInfo?.plus,
            isDeletion = true,
            firstEditLine = result.firstEditLine,
          )
        }
      } else payload.args.absolutePaths.map { path ->
        MultiFileDisplayItem(
          path = path,
          fileName = File(path).name,
          icon = getFileIcon(path),
          isDeletion = true,
        )
      }
    }
    is MoveFileToolPayload -> {
      // Without results the source paths alone are shown, with no target and no diff counts.
      if (payload.fileEdits.isNotEmpty()) {
        payload.args.sourcePaths.mapIndexed { index, path ->
          val fileName = File(path).name
          // fileEdits holds two results per source path, delete then create, so entry 2*index is
          // the delete of this path and 2*index+1 the create at its target; getOrNull leaves
          // either null when the list is shorter than twice the path count.
          val deleteResult = payload.fileEdits.getOrNull(2 * index)
          val createResult = payload.fileEdits.getOrNull(2 * index + 1)

          // A create result at the same path as the source is not treated as a move target, so the
          // item keeps the plain source name.
          val newFile = createResult?.takeIf { it.absolutePath != path }?.let { File(it.absolutePath) }
          val newFileName = newFile?.let { createResult?.displayFileName ?: it.name }
          val displayFileName = if (newFile != null) {
            // When the name is unchanged the move is between directories, so the target's parent
            // folder is shown instead, e.g. "Foo.kt → util/Foo.kt"; with no parent the bare name
            // is used.
            if (fileName != newFileName) "$fileName → $newFileName"
            else newFile.parentFile?.name?.let { "$fileName → $it/$fileName" } ?: fileName
          } else fileName

          val deleteMinus = deleteResult?.diffInfo?.minus ?: 0
          val createPlus = createResult?.diffInfo?.plus ?: 0
          val createMinus = createResult?.diffInfo?.minus ?: 0
          // A move that only relocates content removes as many lines as it adds and the create
          // adds no removals, e.g. delete -40 and create +40/-0; that case shows no numbers
          // instead of a misleading "-40 +40".
          val (finalMinus, finalPlus) = if (deleteMinus == createPlus && createMinus == 0) {
            // A plain move with unchanged content: no diff numbers are shown.
            null to null
          } else {
            // Show the create-related plus/minus info instead.
            createResult?.diffInfo?.minus to createResult?.diffInfo?.plus
          }

          // Path and icon follow the destination when known, so opening the item goes to the moved
          // file rather than the deleted source.
          MultiFileDisplayItem(
            path = createResult?.absolutePath ?: path,
            fileName = displayFileName,
            icon = getFileIcon(createResult?.absolutePath ?: path),
            diffMinus = finalMinus,
            diffPlus = finalPlus,
            isDeletion = false,
            firstEditLine =
              createResult?.firstEditLine ?: deleteResult?.firstEditLine ?: -1,
          )
        }
      } else payload.args.sourcePaths.map { path ->
        MultiFileDisplayItem(
          path = path,
          fileName = File(path).name,
          icon = getFileIcon(path),
          isDeletion = false,
        )
      }
    }
    is MultiFileEditToolPayload -> payload.fileEdits.map { result ->
      MultiFileDisplayItem(
        path = result.absolutePath,
        fileName = result.displayFileName ?: File(result.absolutePath).name,
        icon = getFileIcon(result.absolutePath),
        diffMinus = result.diffInfo?.minus,
        diffPlus = result.diffInfo?.plus,
        isDeletion = result.isDeletion == true,
        firstEditLine = result.firstEditLine,
      )
    }
    is FileEditToolPayload -> {
      // Only the file name is taken from this, used when the payload carries no display name.
      val file = File(payload.absolutePath)
      listOf(
        MultiFileDisplayItem(
          path = payload.absolutePath,
          fileName = payload.displayFileName ?: file.name,
          icon = getFileIcon(payload.absolutePath),
          diffMinus = payload.diffInfo?.minus,
          diffPlus = payload.diffInfo?.plus,
          isDeletion = payload.isDeletion == true,
          firstEditLine = payload.firstEditLine,
        )
      )
    }
    else -> emptyList()
  }

/** Whether the path indicates it's an artifact. */
internal fun isArtifact(path: String): Boolean =
  path.endsWith(MarkdownArtifactFileExtension.dotExtension)

/** Helper to get the artifact title for a given [path], or null if not an artifact file. */
internal fun getArtifactTitleOrNull(path: String): String? =
  Artifact.entries.firstOrNull { path.endsWith(it.fileName) }?.title
    ?: if (isArtifact(path)) convertArtifactToTitle(File(path).name) else null

@Composable
fun buildDiffSummaryAnnotatedString(minus: Int, plus: Int): AnnotatedString = buildAnnotatedString {
  // Zero and negative counts are omitted, so (0, 0) yields an empty string and (3, 5) yields "-3
  // +5".
  if (minus > 0) {
    withStyle(
      SpanStyle(
        StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("-$minus")
    }
  }
  // The separating space is only added when both parts are present, avoiding a leading or trailing
  // blank.
  if (minus > 0 && plus > 0) {
    append(" ")
  }
  if (plus > 0) {
    withStyle(
      SpanStyle(
        StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("+$plus")
    }
  }
}

/**
 * A custom Jewel [Markdown] composable for rendering code diffs or new code blocks.
 */
@Composable
fun MarkdownDiff(
  diffString: String,
  newText: String?,
  isNewFile: Boolean?,
  fileInfo: ToolFileInfo?,
  parentWidthPx: State<Int>,
  modifier: Modifier = Modifier,
  /** Takes precedence over the path of [fileInfo] when set. */
  filePath: String? = null,
) {
  val markdownFactory = JewelTheme.markdownFactory
  val defaultTextStyle = JewelTheme.defaultTextStyle
  val editorTextStyle = JewelTheme.editorTextStyle
  val instanceUuid = JewelTheme.instanceUuid
  // Styling is rebuilt only when the theme instance or its text styles change, not on every
  // recomposition.
  val styling =
    remember(instanceUuid, markdownFactory, editorTextStyle, defaultTextStyle) {
      markdownFactory.createStyling(
        defaultTextStyle,
        editorTextStyle,
        code = markdownFactory.createUndecoratedCodeStyling(editorTextStyle, PaddingValues(16.dp)),
      )
    }

  // The parsed block always uses diff content, even for new files; the displayed raw text below
  // may differ.
  val codeBlock =
    remember(diffString) { MarkdownBlock.CodeBlock.FencedCodeBlock(diffString, "diff") }

  val markdownRaw =
    remember(isNewFile, diffString, newText, fileInfo) {
      // A new file is shown as plain code in its own language instead of as a diff, since every
      // line would be an addition.
      if (isNewFile == true && newText != null) {
        val mimeType = fileInfo?.virtualFile?.extension?.let { MimeType.fromExtension(it) }
        // An unknown extension gives an empty fence language, so the block renders without
        // highlighting.
        val language = mimeType?.markdownLanguageName().orEmpty()
        """
        |```$language
        |$newText
        |```
        """.trimMargin()
      } else {
        // If it's not a new file, use diff syntax for styling.
        """
        |```diff
        |$diffString
        |```
        """.trimMargin()
      }
    }

  val project = localProject.current
  // An explicit path wins over the path from the file info; both may be null.
  val effectiveFilePath = filePath ?: fileInfo?.virtualFile?.path

  // parentWidthPx is passed as a State and not a key, so width changes are read by the renderer
  // without recreating it.
  val renderer =
    remember(isNewFile, styling, project, effectiveFilePath, newText) {
      CustomDiffBlockRenderer(
        isNewFile ?: false,
        styling,
        parentWidthPx,
        project,
        effectiveFilePath,
        newText = newText,
      )
    }

  Markdown(
    markdownBlocks = listOf(codeBlock),
    rawMarkdown = markdownRaw,
    modifier =
      modifier.requiredWidthIn(with(LocalDensity.current) { parentWidthPx.value.toDp() }),
    markdownStyling = styling,
    blockRenderer = renderer,
  )
}
