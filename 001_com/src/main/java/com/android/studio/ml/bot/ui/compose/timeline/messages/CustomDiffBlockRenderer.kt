package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.unit.dp
import com.android.tools.diff.DiffChunk
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * A custom renderer for diff code blocks.
 *
 * It processes raw Markdown code blocks into structured diff data, syntax highlights the
 * content, and renders the resulting snippets with optional line numbers, color previews
 * and context expansion controls.
 */
class CustomDiffBlockRenderer(
  val isNewFile: Boolean,
  private val styling: MarkdownStyling,
  private val parentWidthPx: State<Int>,
  val project: Project? = null,
  val filePath: String? = null,
  val showLineNumbers: Boolean = false,
  val navigationHandler: DiffNavigationHandler? = null,
  val fileContent: String? = null,
  val targetHighlightLine: Int? = null,
  val targetHighlightEndLine: Int? = targetHighlightLine,
  val targetHighlightKey: Long? = null,
  val onTargetLinePositioned: ((scrollOffsetPx: Float) -> Unit)? = null,
  val contextExpander: DiffContextExpander? = null,
) : DefaultMarkdownBlockRenderer(styling) {

  /**
   * Overridden rendering method for fenced diff code blocks.
   * Orchestrates parsing, highlighting, edge case processing, and final composition.
   */
  @Composable
  override fun RenderFencedCodeBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    val colorsManager = EditorColorsManager.getInstance()
    val scheme = colorsManager.activeVisibleScheme ?: colorsManager.globalScheme

    // 1. Initialize highlighter and highlighting flow
    val diffHighlighter =
      remember(project, filePath) {
        DiffCodeHighlighter(
          baseHighlighter = SemanticDiffHighlighter(project, filePath, false)
        )
      }

    // Keyed on the scheme as well as the content, so a theme change rebuilds the structure with
    // the new colors.
    val structuralRaw =
      remember(diffHighlighter, block.content, scheme) {
        diffHighlighter.buildDiffStructure(AnnotatedString(block.content), scheme)
      }

    val flow =
      remember(diffHighlighter, block.content) {
        diffHighlighter.highlight(block.content, language = "diff")
      }

    // Until the highlighting flow emits, the structural version is shown, so the diff layout
    // appears at once without syntax colors.
    val syntaxedCodeState = flow.collectAsState(initial = structuralRaw)
    val rawHighlighted = syntaxedCodeState.value

    // For new files, drop the hidden-lines header and the blank lines around the content
    val highlighted =
      remember(rawHighlighted, isNewFile) {
        // Only new files have the leading "⋮ Hidden Lines" header trimmed; other diffs keep it so
        // the elided context stays visible.
        if (isNewFile && rawHighlighted.text.startsWith("⋮ Hidden Lines")) {
          val headerEnd = rawHighlighted.text.indexOf("\n")
          // A header with no newline is the whole text, so the block is returned unchanged instead
          // of being cut to nothing.
          if (headerEnd == -1) {
            rawHighlighted
          } else {
            // Skips every blank line after the header, e.g. "⋮ Hidden Lines\n\n\nfoo\n\n" becomes
            // "foo" once the trailing newlines are also trimmed.
            var start = headerEnd + 1
            while (start < rawHighlighted.length && rawHighlighted.text[start] == '\n') start++
            var end = rawHighlighted.length
            // The end > start guard keeps the range valid when only newlines follow the header,
            // giving an empty sequence.
            while (end > start && rawHighlighted.text[end - 1] == '\n') end--
            rawHighlighted.subSequence(start, end)
          }
        } else {
          rawHighlighted
        }
      }

    val diffDeletedBgStyle =
      remember(scheme) {
        // Deleted lines take their background from the DIFF_CONFLICT key; a missing key falls back
        // to empty attributes, which yields an unspecified background.
        val deleteAttrs = scheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")) ?: TextAttributes()
        val bgColor = deleteAttrs.backgroundColor.toComposeColorOrUnspecified()
        // The 0.4 alpha softens the scheme color behind syntax-colored text; an unspecified color
        // is left as is, so no background is drawn.
        SpanStyle(background = if (bgColor != Color.Unspecified) bgColor.copy(alpha = 0.4f) else Color.Unspecified)
      }
    val diffAddedBgStyle =
      remember(scheme) {
        val insertAttrs = scheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")) ?: TextAttributes()
        val bgColor = insertAttrs.backgroundColor.toComposeColorOrUnspecified()
        SpanStyle(background = if (bgColor != Color.Unspecified) bgColor.copy(alpha = 0.4f) else Color.Unspecified)
      }
    val lineNumberColor =
      remember(scheme) {
        val rawColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR)
        // Color.Gray is used only when the scheme defines no line number color.
        if (rawColor != null) rawColor.toComposeColorOrUnspecified() else Color.Gray
      }
    val linkColor =
      remember(scheme) {
        val linkAttrs = scheme.getAttributes(EditorColors.REFERENCE_HYPERLINK_COLOR)
        linkAttrs?.foregroundColor?.toComposeColorOrUnspecified() ?: Color(0xFF589DF6)
      }

    // 2. Parse & compute snippets
    val rawChunks =
      remember(block.content) { runCatching { DiffChunk.parse(block.content) }.getOrElse { emptyList() } }
    // Line mappings are needed for visible line numbers and also whenever a project and file path
    // allow navigation into the file.
    val needsLineMappings = showLineNumbers || (this.project != null && this.filePath != null)

    val renderSnippets =
      remember(
        highlighted,
        diffAddedBgStyle.background,
        diffDeletedBgStyle.background,
        block.content,
        needsLineMappings,
        rawChunks,
      ) {
        processDiffForRendering(
          diffBlock = highlighted,
          addedBackgroundColor = diffAddedBgStyle.background,
          deletedBackgroundColor = diffDeletedBgStyle.background,
          rawCode = block.content,
          needsLineMappings = needsLineMappings,
          preParsedChunks = rawChunks,
        )
      }

    val gutterLayout =
      remember(renderSnippets, showLineNumbers) {
        if (!showLineNumbers) {
          null
        } else {
          val snippets = renderSnippets.filterIsInstance<DiffSnippet.Code>()
          // Hunk headers carry their own numbering, so no shared gutter layout is built when any
          // snippet has them; the width then comes from each snippet.
          if (snippets.any { it.hasHunkHeaders }) null else DiffGutterLayout.from(snippets.flatMap { it.lineNumbers })
        }
      }

    val (virtualFile, document) =
      rememberResolvedDiffFile(
        project = project,
        filePath = filePath,
        currentFileContent = fileContent,
        isNewFile = isNewFile,
        renderSnippets = renderSnippets,
      )
    val targetLine = remember(renderSnippets, targetHighlightLine, targetHighlightEndLine) {
      renderSnippets.findTargetLine(targetHighlightLine, targetHighlightEndLine)
    }

    // 3. Visual & Composable Setup
    // Measured width of the content column, passed to every snippet.
    var maxSnippetWidthPx by remember { mutableFloatStateOf(0f) }
    val blockPadding = PaddingValues(DIFF_BLOCK_PADDING_DP)
    val localDensity = LocalDensity.current

    // Keyed on the snippets so previews from an earlier diff are dropped; each snippet writes its
    // colors under its own index.
    val colorPreviewsMap = remember(renderSnippets) { mutableStateMapOf<Int, List<Color>>() }
    // Computed once with the density current at first composition.
    val cornerRadiusPx = remember { with(localDensity) { DiffDrawingUtils.COLOR_PREVIEW_CORNER_RADIUS_DP.toPx() } }
    val (highlightBorderColor, highlightPillColor) = rememberTargetHighlightColors(scheme)

    // 4. Snippet Partitioning & Layout
    // Expansion controls are shown only when the diff has parsed hunks.
    val maxExpansionLines = if (contextExpander != null) rawChunks.size else 0
    val whichExpander =
      if (contextExpander != null && maxExpansionLines > 0) {
        contextExpander
      } else {
        null
      }

    // The content column is at least as wide as the parent minus the color gutter.
    val hasColorGutter = colorPreviewsMap.values.any { it.isNotEmpty() }
    // Reading the parent width state here recomposes the block whenever the parent is resized.
    val parentWidthDp = with(localDensity) { parentWidthPx.value.toDp() }
    val gutterWidthDp = if (hasColorGutter) DiffDrawingUtils.COLOR_GUTTER_WIDTH_DP else 0.dp
    // Clamped at zero so a parent narrower than the color gutter cannot produce a negative minimum
    // width.
    val minColumnWidthDp = (parentWidthDp - gutterWidthDp).coerceAtLeast(0.dp)

    // The row is at least as wide as the parent.
    Row(modifier = modifier.requiredWidthIn(min = parentWidthDp)) {
      // 5. Render Content
      ColorGutter(
        colorsProvider = { colorPreviewsMap.values.flatten() },
        cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
      )

      // IntrinsicSize.Max widens the column to its longest line, and the measured width is passed
      // back to every snippet so all rows share one width.
      Column(
        modifier =
          Modifier.widthIn(min = minColumnWidthDp)
            .width(IntrinsicSize.Max)
            .onSizeChanged { size -> maxSnippetWidthPx = size.width.toFloat() }
            .background(styling.background, styling.shape)
            .padding(blockPadding)
      ) {
        if (whichExpander != null) {
          // The top edge control expands upward from hunk 0, the first hunk.
          DiffEdgeExpandControl(
            expander = whichExpander,
            index = 0,
            direction = DiffExpandDirection.UP,
            fadeBackground = styling.background,
          )
        }

        renderSnippets.forEachIndexed { index, snippet ->
          when (snippet) {
            is DiffSnippet.Code -> {
              val absoluteTarget = targetLine
              // Only the snippet holding the target line gets a line index and key; the others get
              // null so they draw no highlight.
              val snippetTargetLine = if (absoluteTarget != null && absoluteTarget.snippetIndex == index) {
                absoluteTarget
              } else {
                null
              }
              CodeSnippetView(
                snippet = snippet,
                baseTextStyle = styling.editorTextStyle,
                addedBackgroundColor = diffAddedBgStyle.background,
                deletedBackgroundColor = diffDeletedBgStyle.background,
                maxSnippetWidthPx = maxSnippetWidthPx,
                showLineNumbers = showLineNumbers,
                gutterLayout = gutterLayout,
                lineNumberColor = lineNumberColor,
                onColorsFound = { colors -> colorPreviewsMap[index] = colors },
                project = this.project,
                virtualFile = virtualFile,
                document = document,
                navigationHandler = navigationHandler,
                linkColor = linkColor,
                targetHighlightLine = snippetTargetLine?.lineIndex,
                targetHighlightKey = if (snippetTargetLine != null) targetHighlightKey else null,
                onTargetLinePositioned = onTargetLinePositioned,
                targetHighlightBorderColor = highlightBorderColor,
                targetHighlightPillColor = highlightPillColor,
              )
            }

            is DiffSnippet.Divider -> {
              // A divider sits between hunks gapIndex - 1 and gapIndex; the control above it
              // extends the earlier hunk downward and the one below extends the later hunk upward.
              // Dividers without a gap index show no controls.
              val dividerGap = snippet.gapIndex
              if (whichExpander != null && dividerGap != null) {
                DiffGapExpandControl(
                  expander = whichExpander,
                  index = dividerGap - 1,
                  direction = DiffExpandDirection.DOWN,
                  fadeBackground = styling.background,
                )
              }
              WavyDivider()
              if (whichExpander != null && dividerGap != null) {
                DiffGapExpandControl(
                  expander = whichExpander,
                  index = dividerGap,
                  direction = DiffExpandDirection.UP,
                  fadeBackground = styling.background,
                )
              }
            }
          }
        }

        if (whichExpander != null) {
          // The bottom edge control expands downward from the last hunk, index maxExpansionLines -
          // 1.
          DiffEdgeExpandControl(
            expander = whichExpander,
            index = maxExpansionLines - 1,
            direction = DiffExpandDirection.DOWN,
            fadeBackground = styling.background,
          )
        }
      }
    }
  }
}
