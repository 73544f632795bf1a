/*
 * Renders a fenced Markdown code block as a colored diff inside the chat timeline. The block text
 * goes through a highlighter flow, and the first line is dropped for new files. The result is then
 * split by processDiffForRendering into code and divider snippets. Added and removed backgrounds
 * and the line-number color come from the editor color scheme. A row lays out a color gutter, fed
 * by per-snippet color previews, next to a column of snippet views that is at least as wide as the
 * parent.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * A [DefaultMarkdownBlockRenderer] that renders fenced code blocks as diffs, highlighting added and
 * removed regions with the colors of the active editor color scheme.
 */
@Suppress("UnstableApiUsage")
class CustomDiffBlockRenderer(
  val isNewFile: Boolean,
  private val styling: MarkdownStyling,
  private val parentWidthPx: State<Int>,
  val project: Project? = null,
  val filePath: String? = null,
  val showLineNumbers: Boolean = false,
) : DefaultMarkdownBlockRenderer(styling) {

  /**
   * Created once per renderer, so the remember calls keyed on it only rerun when the content
   * changes.
   */
  private val highlighter: DiffCodeHighlighter =
    DiffCodeHighlighter(semanticHighlighter = SemanticDiffHighlighter(project, filePath, false))

  @Composable
  override fun RenderFencedCodeBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    val manager = EditorColorsManager.getInstance()
    // Follow IntelliJ's active editor color scheme.
    val scheme: EditorColorsScheme = manager.activeVisibleScheme ?: manager.globalScheme

    val content = block.content
    // Keyed on content, so a new highlight flow starts only when the block text changes;
    // recompositions for other reasons reuse the running flow.
    val highlightFlow =
      remember(highlighter, content) {
        highlighter.highlight(block.content, "diff")
      }

    // Until the flow emits, the raw text is shown unstyled, so the diff briefly appears without
    // highlighting.
    val highlightedDiff by highlightFlow.collectAsState(initial = AnnotatedString(block.content))

    // For new files, drop the first line and trim surrounding newlines
    val processedDiff =
      remember(highlightedDiff, this.isNewFile) {
        if (isNewFile) {
          // Example: "header\nfoo\n" has its break at index 6; the subsequence "\nfoo\n" is
          // trimmed of newlines to "foo". If the trimmed result is not an AnnotatedString, the
          // whole highlighted text is kept.
          val firstLineBreakIndex = highlightedDiff.text.indexOf("\n")
          if (firstLineBreakIndex != -1) {
            highlightedDiff
              .subSequence(firstLineBreakIndex, highlightedDiff.length)
              .trim { it == '\n' } as? AnnotatedString ?: highlightedDiff
          } else {
            // Text without any line break is kept whole rather than dropped entirely.
            highlightedDiff
          }
        } else {
          highlightedDiff
        }
      }

    val removedRegionStyle =
      remember(scheme) {
        // A scheme without this key falls back to empty attributes. A background that converts to
        // Unspecified stays Unspecified, so no background is drawn; otherwise it is used at 40%
        // opacity.
        val attributes = scheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")) ?: TextAttributes()
        val bgColor = attributes.backgroundColor.toComposeColorOrUnspecified()
        SpanStyle(
          background = if (bgColor != Color.Unspecified) bgColor.copy(alpha = 0.4f) else Color.Unspecified
        )
      }

    val addedRegionStyle =
      remember(scheme) {
        val attributes = scheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")) ?: TextAttributes()
        val bgColor = attributes.backgroundColor.toComposeColorOrUnspecified()
        SpanStyle(
          background = if (bgColor != Color.Unspecified) bgColor.copy(alpha = 0.4f) else Color.Unspecified
        )
      }

    val lineNumberColor =
      remember(scheme) {
        // Falls back to gray when the scheme defines no line-number color.
        scheme.getColor(EditorColors.LINE_NUMBERS_COLOR)?.toComposeColorOrUnspecified() ?: Color.Gray
      }

    val processedSnippets =
      remember(processedDiff, addedRegionStyle.background, removedRegionStyle.background, content, showLineNumbers) {
        processDiffForRendering(
          processedDiff,
          addedRegionStyle.background,
          removedRegionStyle.background,
          block.content,
          showLineNumbers,
        )
      }

    val gutterLayout =
      remember(processedSnippets, showLineNumbers) {
        // Built from the line numbers of every code snippet together and handed to each snippet
        // view; it is null when line numbers are hidden.
        if (!showLineNumbers) null
        else DiffGutterLayout.from(processedSnippets.filterIsInstance<DiffSnippet.Code>().flatMap { it.lineNumbers })
      }

    // Measured from the column's onSizeChanged; it is 0 before the first layout pass and is passed
    // to every code snippet.
    var columnWidthPx by remember { mutableFloatStateOf(0f) }
    val contentPadding = PaddingValues(DIFF_BLOCK_PADDING_DP)

    val density = LocalDensity.current

    // Keyed by snippet index and recreated when the snippets change, so previews from an older
    // snippet list are dropped. Each snippet replaces its own entry through
    // onColorPreviewsUpdated.
    val colorPreviewsList = remember(processedSnippets) { mutableStateMapOf<Int, List<ColorPreview>>() }
    // Converted with the density of the first composition only, because it is not keyed on
    // density.
    val colorPreviewRadius = remember {
      with(density) { DiffDrawingUtils.COLOR_PREVIEW_CORNER_RADIUS_DP.toPx() }
    }

    // Reads the parent width state here, so a change to the parent width recomposes this row with
    // a new minimum width.
    Row(modifier = modifier.requiredWidthIn(min = with(density) { parentWidthPx.value.toDp() })) {
      ColorGutter(
        colorPreviewsProvider = { colorPreviewsList.values.flatten() },
        cornerRadius = CornerRadius(colorPreviewRadius),
      )

      // Render code content column
      Column(
        modifier =
          Modifier.weight(1f)
            .onSizeChanged { columnWidthPx = it.width.toFloat() }
            .background(styling.background, styling.shape)
            .padding(contentPadding)
      ) {
        processedSnippets.forEachIndexed { index, snippet ->
          when (snippet) {
            is DiffSnippet.Code -> {
              CodeSnippetView(
                snippet = snippet,
                baseStyle = styling.editorTextStyle,
                addedRegionBackgroundColor = addedRegionStyle.background,
                removedRegionBackgroundColor = removedRegionStyle.background,
                columnWidthPx = columnWidthPx,
                showLineNumbers = showLineNumbers,
                gutterLayout = gutterLayout,
                lineNumberColor = lineNumberColor,
                onColorPreviewsUpdated = { previews -> colorPreviewsList[index] = previews },
              )
            }
            is DiffSnippet.Divider -> {
              // Divider snippets have no text; each one is drawn as a wavy line between code
              // snippets.
              WavyDivider()
            }
          }
        }
      }
    }
  }
}
