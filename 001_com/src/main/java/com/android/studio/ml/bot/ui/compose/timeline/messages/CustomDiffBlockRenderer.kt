/*
 * Renders a fenced diff block as a highlighted code panel. The block's text first gets a
 * structural highlight and then the highlight flow's emissions; processDiffForRendering splits the
 * result at hidden-line markers into code snippets and dividers, and turns added and removed
 * backgrounds into per-snippet line indices. CodeSnippetView draws each snippet with full-width
 * line backgrounds, optional line numbers, color previews reported to a shared gutter, and a
 * pulsing target-line highlight whose center is reported for scrolling. Two pieces of state flow
 * back up: the column's measured width, which every snippet uses, and colorPreviewsMap, keyed by
 * snippet index. Expansion controls surround snippets and dividers only when an expander is given
 * and hunks were parsed.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.android.tools.diff.DiffChunk
import com.android.tools.idea.studiobot.DiffLineNumber
import com.android.tools.idea.studiobot.computeLineNumbers
import com.android.tools.idea.studiobot.isPureImportAddition
import com.google.aiplugin.primitives.extractColorsFromText
import com.intellij.diff.tools.util.text.LineOffsets
import com.intellij.diff.tools.util.text.LineOffsetsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.delay
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Text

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
    // The active visible scheme is preferred and the global scheme is the fallback; the scheme is
    // a remember key for every color style below, so switching schemes recomputes them all.
    val colorsManager = EditorColorsManager.getInstance()
    val scheme = colorsManager.activeVisibleScheme ?: colorsManager.globalScheme

    // 1. Initialize highlighter and highlighting flow
    val diffHighlighter =
      remember(project, filePath) {
        // A highlighter is built only when the project or file path changes, so the structure and
        // flow below stay tied to one instance across recompositions.
        DiffCodeHighlighter(
          baseHighlighter = SemanticDiffHighlighter(project, filePath, false)
        )
      }

    // This structural result becomes the flow's initial value, so diff backgrounds show on the
    // first frame before the flow emits anything.
    val structuralRaw =
      remember(diffHighlighter, block.content, scheme) {
        diffHighlighter.buildDiffStructure(AnnotatedString(block.content), scheme)
      }

    val flow =
      remember(diffHighlighter, block.content) {
        // The flow is rebuilt only when the highlighter or the block content changes;
        // collectAsState then restarts collection for the new flow.
        diffHighlighter.highlight(block.content, language = "diff")
      }

    val syntaxedCodeState = flow.collectAsState(initial = structuralRaw)
    val rawHighlighted = syntaxedCodeState.value

    // For new files, drop the hidden-lines header and the blank lines around the content
    val highlighted =
      remember(rawHighlighted, isNewFile) {
        // For new files the marker header line is removed, along with the blank lines after it and
        // at the end; e.g. marker, then "\n\nfoo\nbar\n\n" becomes "foo\nbar". The literal here
        // matches HIDDEN_LINES_PLACEHOLDER.
        if (isNewFile && rawHighlighted.text.startsWith("⋮ Hidden Lines")) {
          val headerEnd = rawHighlighted.text.indexOf("\n")
          // A header with no newline is the whole text, so nothing follows it and the text is kept
          // as is.
          if (headerEnd == -1) {
            rawHighlighted
          } else {
            var start = headerEnd + 1
            while (start < rawHighlighted.length && rawHighlighted.text[start] == '\n') start++
            var end = rawHighlighted.length
            while (end > start && rawHighlighted.text[end - 1] == '\n') end--
            rawHighlighted.subSequence(start, end)
          }
        } else {
          rawHighlighted
        }
      }

    // Deleted lines take their background from the DIFF_CONFLICT key at 40% alpha. When the scheme
    // has no such attributes or background, the style stays Unspecified and no line is marked as
    // deleted.
    val diffDeletedBgStyle =
      remember(scheme) {
        val deleteAttrs = scheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")) ?: TextAttributes()
        val bgColor = deleteAttrs.backgroundColor.toComposeColorOrUnspecified()
        SpanStyle(background = if (bgColor != Color.Unspecified) bgColor.copy(alpha = 0.4f) else Color.Unspecified)
      }
    // Inserted lines take their background from DIFF_INSERTED at 40% alpha, Unspecified when
    // absent, which turns off inserted-line detection in processDiffForRendering.
    val diffAddedBgStyle =
      remember(scheme) {
        val insertAttrs = scheme.getAttributes(TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")) ?: TextAttributes()
        val bgColor = insertAttrs.backgroundColor.toComposeColorOrUnspecified()
        SpanStyle(background = if (bgColor != Color.Unspecified) bgColor.copy(alpha = 0.4f) else Color.Unspecified)
      }
    val lineNumberColor =
      remember(scheme) {
        // Falls back to gray when the scheme defines no line number color.
        val rawColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR)
        if (rawColor != null) rawColor.toComposeColorOrUnspecified() else Color.Gray
      }
    val linkColor =
      remember(scheme) {
        val linkAttrs = scheme.getAttributes(EditorColors.REFERENCE_HYPERLINK_COLOR)
        // Hyperlink foreground from the scheme, else a fixed fallback color; it is passed to each
        // snippet's symbol navigation state.
        linkAttrs?.foregroundColor?.toComposeColorOrUnspecified() ?: Color(0xFF589DF6)
      }

    // 2. Parse & compute snippets
    val rawChunks =
      remember(block.content) { runCatching { DiffChunk.parse(block.content) }.getOrElse { emptyList() } }
    // Line numbers are computed either for the gutter or whenever both a project and a file path
    // are present, even when the gutter is hidden.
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
        // Snippets are rebuilt when the highlighted text, either background, the raw content, the
        // mapping flag or the parsed chunks change; the two backgrounds must be the same values
        // later given to CodeSnippetView, since detection compares against them.
        processDiffForRendering(
          highlightedDiff = highlighted,
          addedBg = diffAddedBgStyle.background,
          removedBg = diffDeletedBgStyle.background,
          rawDiffContent = block.content,
          computeLineNumbers = needsLineMappings,
          parsedChunks = rawChunks,
        )
      }

    val gutterLayout =
      remember(renderSnippets, showLineNumbers) {
        if (!showLineNumbers) {
          null
        } else {
          val snippets = renderSnippets.filterIsInstance<DiffSnippet.Code>()
          // A shared layout is built only when no snippet has hunk headers; with parsed hunks
          // every code snippet has them, so the result is null and each snippet formats its own
          // numbers.
          if (snippets.any { it.hasHunkHeaders }) null else DiffGutterLayout.from(snippets.flatMap { it.lineNumbers })
        }
      }

    // The resolved file and document are passed unchanged to every snippet for symbol navigation.
    val (virtualFile, document) =
      rememberResolvedDiffFile(
        project = project,
        filePath = filePath,
        currentFileContent = fileContent,
        isNewFile = isNewFile,
        renderSnippets = renderSnippets,
      )
    val targetLine = remember(renderSnippets, targetHighlightLine, targetHighlightEndLine) {
      // The result holds a snippet index, counted over the whole list including dividers, and a
      // line index within that snippet, or null when nothing matches.
      findTargetLine(renderSnippets, targetHighlightLine, targetHighlightEndLine)
    }

    // 3. Visual & Composable Setup
    // Measured width of the content column, passed to every snippet.
    var maxSnippetWidthPx by remember { mutableFloatStateOf(0f) }
    val blockPadding = PaddingValues(DIFF_BLOCK_PADDING_DP)
    val localDensity = LocalDensity.current

    // Keyed by snippet index and recreated whenever the snippets change, so previews reported by a
    // previous snippet list do not linger in the gutter.
    val colorPreviewsMap = remember(renderSnippets) { mutableStateMapOf<Int, List<Pair<Rect, Color>>>() }
    // Remembered without a key, so the radius keeps the density from the first composition.
    val cornerRadiusPx = remember { with(localDensity) { DiffDrawingUtils.COLOR_PREVIEW_CORNER_RADIUS_DP.toPx() } }
    val (highlightBorderColor, highlightPillColor) = rememberTargetHighlightColors(scheme)

    // 4. Snippet Partitioning & Layout
    // Expansion controls are shown only when the diff has parsed hunks.
    val maxExpansionLines = if (contextExpander != null) rawChunks.size else 0
    // maxExpansionLines counts parsed hunks, not lines; with no hunks the expander is dropped and
    // no expand controls appear. With 3 hunks the top control expands hunk 0 upward and the bottom
    // one hunk 2 downward.
    val whichExpander =
      if (contextExpander != null && maxExpansionLines > 0) {
        contextExpander
      } else {
        null
      }

    // The content column is at least as wide as the parent minus the color gutter.
    val hasColorGutter = colorPreviewsMap.values.any { it.isNotEmpty() }
    // Reading the State here recomposes the row whenever the parent's width changes.
    val parentWidthDp = with(localDensity) { parentWidthPx.value.toDp() }
    val gutterWidthDp = if (hasColorGutter) DiffDrawingUtils.COLOR_GUTTER_WIDTH_DP else 0.dp
    // E.g. a 600dp parent with a color gutter of width G gives a column at least 600dp minus G
    // wide, never below zero.
    val minColumnWidthDp = (parentWidthDp - gutterWidthDp).coerceAtLeast(0.dp)

    // The row is at least as wide as the parent.
    Row(modifier = modifier.requiredWidthIn(min = parentWidthDp)) {
      // 5. Render Content
      ColorGutter(
        colorsProvider = { colorPreviewsMap.values.flatten() },
        cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
      )

      // IntrinsicSize.Max makes the column as wide as its widest snippet line. The measured width,
      // padding included, is written to maxSnippetWidthPx and given to every snippet, so before
      // the first measurement widthPx is 0 and snippets draw no line backgrounds.
      Column(
        modifier =
          Modifier.widthIn(min = minColumnWidthDp)
            .width(IntrinsicSize.Max)
            .onSizeChanged { size -> maxSnippetWidthPx = size.width.toFloat() }
            .background(styling.background, styling.shape)
            .padding(blockPadding)
      ) {
        // The top control always targets the first hunk and expands upward.
        if (whichExpander != null) {
          DiffEdgeExpandControl(
            expander = whichExpander,
            hunkIndex = 0,
            direction = DiffExpandDirection.UP,
            background = styling.background,
          )
        }

        // The index counts dividers as well, which is the same numbering used by
        // targetLine.snippetIndex and by the colorPreviewsMap keys.
        renderSnippets.forEachIndexed { index, snippet ->
          when (snippet) {
            is DiffSnippet.Code -> {
              val absoluteTarget = targetLine
              // Only the snippet holding the target receives a line index and the highlight key;
              // the rest get null for both, so their highlight alpha stays at 0.
              val snippetTargetLine = if (absoluteTarget != null && absoluteTarget.snippetIndex == index) {
                absoluteTarget
              } else {
                null
              }
              CodeSnippetView(
                snippet = snippet,
                editorTextStyle = styling.editorTextStyle,
                addedBg = diffAddedBgStyle.background,
                removedBg = diffDeletedBgStyle.background,
                widthPx = maxSnippetWidthPx,
                showLineNumbers = showLineNumbers,
                gutterLayout = gutterLayout,
                lineNumberColor = lineNumberColor,
                onColorPreviewsChanged = { colors -> colorPreviewsMap[index] = colors },
                project = this@CustomDiffBlockRenderer.project,
                virtualFile = virtualFile,
                document = document,
                navigationHandler = navigationHandler,
                linkColor = linkColor,
                targetLineIndex = snippetTargetLine?.lineIndex,
                targetHighlightKey = if (snippetTargetLine != null) targetHighlightKey else null,
                onTargetLinePositioned = onTargetLinePositioned,
                targetHighlightColor = highlightBorderColor,
                targetPillColor = highlightPillColor,
              )
            }

            is DiffSnippet.Divider -> {
              // gapIndex is the index k of the hunk after the gap, so the control above the
              // divider expands hunk k-1 downward and the one below expands hunk k upward.
              // Dividers without a gap index show only the wavy line.
              val dividerGap = snippet.gapIndex
              if (whichExpander != null && dividerGap != null) {
                DiffGapExpandControl(
                  expander = whichExpander,
                  hunkIndex = dividerGap - 1,
                  direction = DiffExpandDirection.DOWN,
                  background = styling.background,
                )
              }
              WavyDivider()
              if (whichExpander != null && dividerGap != null) {
                DiffGapExpandControl(
                  expander = whichExpander,
                  hunkIndex = dividerGap,
                  direction = DiffExpandDirection.UP,
                  background = styling.background,
                )
              }
            }
          }
        }

        if (whichExpander != null) {
          // The bottom control targets the last hunk, maxExpansionLines - 1, and expands downward.
          DiffEdgeExpandControl(
            expander = whichExpander,
            hunkIndex = maxExpansionLines - 1,
            direction = DiffExpandDirection.DOWN,
            background = styling.background,
          )
        }
      }
    }
  }
}

/**
 * Used both as the block's inner padding and in CodeSnippetView's drawing, where backgrounds start
 * this far to the left so they cover the padding.
 */
internal val DIFF_BLOCK_PADDING_DP = 16.dp

/**
 * A line equal to this text after trimming, or starting with it, is treated as a hidden-lines
 * marker by processDiffForRendering.
 */
const val HIDDEN_LINES_PLACEHOLDER = "⋮ Hidden Lines"
const val TARGET_HIGHLIGHT_PULSE_COUNT = 3
const val TARGET_HIGHLIGHT_HOLD_MS = 350L
const val TARGET_HIGHLIGHT_DIM_MS = 450L
const val TARGET_HIGHLIGHT_BRIGHTEN_MS = 350L
const val TARGET_HIGHLIGHT_FADE_MS = 1500L
const val TARGET_HIGHLIGHT_MIN_PULSE_ALPHA = 0.2f
/**
 * One initial hold, two full pulses and the closing fade: 350 + 2 × (350 + 450 + 350) + 1500 =
 * 4150 ms, which matches the steps run by rememberTargetHighlightAlpha.
 */
const val TARGET_HIGHLIGHT_TOTAL_MS =
  TARGET_HIGHLIGHT_HOLD_MS +
    (TARGET_HIGHLIGHT_PULSE_COUNT - 1) *
      (TARGET_HIGHLIGHT_HOLD_MS + TARGET_HIGHLIGHT_DIM_MS + TARGET_HIGHLIGHT_BRIGHTEN_MS) +
    TARGET_HIGHLIGHT_FADE_MS

/**
 * Returns the highlight background and the pill color. Text-search attributes are preferred over
 * search-result attributes; the background falls back to a fixed dark or light color by theme, and
 * the pill uses the effect color, else the hyperlink foreground, else a fixed color. Recomputed
 * when the scheme or theme darkness changes.
 */
@Composable
internal fun rememberTargetHighlightColors(colorScheme: EditorColorsScheme): Pair<Color, Color> {
  val isDark = JewelTheme.isDark
  return remember(colorScheme, isDark) {
    val backgroundHighlightAttributes =
      colorScheme.getAttributes(EditorColors.TEXT_SEARCH_RESULT_ATTRIBUTES)
        ?: colorScheme.getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES)

    val targetBackgroundColor =
      backgroundHighlightAttributes
        ?.backgroundColor
        ?.let { it.toComposeColorOrUnspecified() }
        ?.takeIf { it != Color.Unspecified }
        ?: if (isDark) Color(0xFF5A4515) else Color(0xFFFFE792)
    val targetEffectColor =
      backgroundHighlightAttributes
        ?.effectColor
        ?.let { it.toComposeColorOrUnspecified() }
        ?.takeIf { it != Color.Unspecified }
    val targetPillColor =
      targetEffectColor
        ?: (colorScheme.getAttributes(EditorColors.REFERENCE_HYPERLINK_COLOR)?.foregroundColor
            ?.let { it.toComposeColorOrUnspecified() }
          ?: Color(0xFF589DF6))
    targetBackgroundColor to targetPillColor
  }
}

@Composable
private fun LineNumberGutter(text: String, style: TextStyle, modifier: Modifier = Modifier) {
  // Selection is disabled so selecting and copying the code leaves out the line numbers.
  DisableSelection {
    Text(text = text, modifier = modifier.testTag("DiffLineNumbers"), style = style)
  }
}

/**
 * Draws one code snippet. Its text layout, its top offset in the column and the measured column
 * width together yield line-background rects, color-preview rects reported upward, and the
 * target-line rect. The target's vertical center is reported through onTargetLinePositioned, and
 * all backgrounds and the highlight are painted behind the text in one drawBehind pass.
 */
@Composable
private fun CodeSnippetView(
  snippet: DiffSnippet.Code,
  editorTextStyle: TextStyle,
  addedBg: Color,
  removedBg: Color,
  widthPx: Float,
  showLineNumbers: Boolean,
  gutterLayout: DiffGutterLayout?,
  lineNumberColor: Color,
  onColorPreviewsChanged: (List<Pair<Rect, Color>>) -> Unit,
  project: Project? = null,
  virtualFile: VirtualFile? = null,
  document: Document? = null,
  navigationHandler: DiffNavigationHandler? = null,
  linkColor: Color = Color.Unspecified,
  targetLineIndex: Int? = null,
  targetHighlightKey: Long? = null,
  onTargetLinePositioned: ((Float) -> Unit)? = null,
  targetHighlightColor: Color = Color.Unspecified,
  targetPillColor: Color = Color.Unspecified,
) {
  // Set from onTextLayout. Every consumer first checks that the layout's text equals the current
  // snippet text, because the layout can still belong to the previous text for one frame.
  var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  // The snippet's top in the column; it shifts color previews and the reported target center into
  // column coordinates.
  var snippetTopInParent by remember { mutableFloatStateOf(0f) }
  // Logical line offsets over the plain text; the inserted, deleted and target indices all refer
  // to these lines, not to wrapped visual lines.
  val lineOffsets: LineOffsets =
    remember(snippet.unstyledText.text) { LineOffsetsUtil.create(snippet.unstyledText.text) }
  val symbolNavState =
    rememberSymbolNavigationState(
      snippet = snippet,
      textLayoutResult = textLayoutResult,
      lineOffsets = lineOffsets,
      project = project,
      virtualFile = virtualFile,
      document = document,
      navigationHandler = navigationHandler,
      linkColor = linkColor,
    )

  // Consecutive indices are merged into inclusive runs, so each run of changed lines is painted as
  // one rect.
  val insertedRegions =
    remember(snippet.insertedLineIndices) {
      snippet.insertedLineIndices.groupToRegions()
    }
  val deletedRegions =
    remember(snippet.deletedLineIndices) { snippet.deletedLineIndices.groupToRegions() }

  val lineHighlights: List<Pair<Rect, Color>> =
    remember(textLayoutResult, widthPx, insertedRegions, deletedRegions, addedBg, removedBg) {
      val layout = textLayoutResult
      // Stale layout text or an unmeasured width yields no rects. Otherwise each run spans x from
      // 0 to widthPx, and its top and bottom come from the layout lines.
      if (
        layout == null ||
          layout.layoutInput.text.text != snippet.unstyledText.text ||
          widthPx <= 0f
      ) {
        return@remember emptyList()
      }
      val res = mutableListOf<Pair<Rect, Color>>()
      insertedRegions.forEach { (start, end) ->
        computeLineRangeRect(layout, lineOffsets, start, end)?.let {
          res.add(Rect(0f, it.top, widthPx, it.bottom) to addedBg)
        }
      }
      deletedRegions.forEach { (start, end) ->
        computeLineRangeRect(layout, lineOffsets, start, end)?.let {
          res.add(Rect(0f, it.top, widthPx, it.bottom) to removedBg)
        }
      }
      res
    }

  // Keyed only on the text, so colors are extracted again only when the snippet text changes.
  val colors = remember(snippet.unstyledText.text) { extractColorsFromText(snippet.unstyledText.text) }
  val density = LocalDensity.current
  val previewSize = remember(density) { with(density) { DiffDrawingUtils.COLOR_PREVIEW_SIZE_DP.toPx() } }
  val leftPadding = remember(density) { with(density) { DiffDrawingUtils.COLOR_PREVIEW_LEFT_PADDING_DP.toPx() } }

  // Reruns when the layout, colors, position or preview sizes change. Rects are shifted by
  // snippetTopInParent into column coordinates, and an empty list clears this snippet's gutter
  // entry when no valid layout or colors exist.
  LaunchedEffect(textLayoutResult, colors, snippetTopInParent, previewSize, leftPadding) {
    val layout = textLayoutResult
    if (layout != null && layout.layoutInput.text.text == snippet.unstyledText.text && colors.isNotEmpty()) {
      val localPreviews = DiffDrawingUtils.createColorPreviewRects(layout, colors, 0f, previewSize, leftPadding)
      onColorPreviewsChanged(localPreviews.map { (rect, color ) -> Pair(rect.translate(0f, snippetTopInParent), color) })
    } else {
      onColorPreviewsChanged(emptyList())
    }
  }

  val lineNumbersText =
    remember(snippet.lineNumbers, showLineNumbers, gutterLayout) {
      // Uses the shared layout when given, else one built from this snippet's numbers; empty when
      // the gutter is off or there are no numbers, and an empty string also hides the gutter
      // below.
      if (showLineNumbers && snippet.lineNumbers.isNotEmpty()) {
        (gutterLayout ?: DiffGutterLayout.from(snippet.lineNumbers))?.format(snippet.lineNumbers) ?: ""
      } else {
        ""
      }
    }

  // The alpha animates only when this snippet holds the target line and a key is set.
  val targetHighlightAlpha = rememberTargetHighlightAlpha(targetHighlightKey, targetLineIndex != null)

  val targetHighlightRect =
    remember(textLayoutResult, widthPx, targetLineIndex, lineOffsets) {
      val layout = textLayoutResult
      // Null until a matching layout, a target index and a measured width exist; the target covers
      // exactly one logical line, which may wrap over several visual lines.
      if (layout == null || layout.layoutInput.text.text != snippet.unstyledText.text || targetLineIndex == null || widthPx <= 0f) {
        return@remember null
      }
      computeLineRangeRect(layout, lineOffsets, targetLineIndex, targetLineIndex)
    }

  // Reset whenever the key changes, so each new highlight request reports its position at least
  // once.
  var reportedTargetLineCenter by remember(targetHighlightKey) { mutableStateOf<Float?>(null) }
  LaunchedEffect(targetHighlightRect, snippetTopInParent, targetHighlightKey) {
    if (targetHighlightRect != null && targetHighlightKey != null) {
      // Target line center in diff-panel coordinates; reported only when it moves by more than 1px.
      val targetLineCenterY = (targetHighlightRect.top + targetHighlightRect.bottom) / 2f + snippetTopInParent
      val hasLineMoved =
        reportedTargetLineCenter == null || abs(reportedTargetLineCenter!! - targetLineCenterY) > 1f
      if (hasLineMoved) {
        reportedTargetLineCenter = targetLineCenterY
        onTargetLinePositioned?.invoke(targetLineCenterY)
      }
    }
  }

  val modifier: Modifier =
    Modifier
      .fillMaxWidth()
      .onGloballyPositioned { coords -> snippetTopInParent = coords.positionInParent().y }
      .drawBehind {
        // widthPx is the column width including padding, so a rect that starts at -paddingPx and
        // is widthPx wide ends at the column's right edge; maxOf keeps it at least as wide as the
        // snippet itself.
        val paddingPx = DIFF_BLOCK_PADDING_DP.toPx()
        lineHighlights.forEach { (rect, bg) ->
          drawRect(
                  color = bg,
                  topLeft = Offset(-paddingPx, rect.top),
                  size =
                    Size(
                      width = maxOf(widthPx, size.width + paddingPx),
                      height = rect.bottom - rect.top
                    )
                )
              }
              // The alpha is read inside the draw lambda, so each animation frame only redraws.
              val alpha = targetHighlightAlpha.value
              if (alpha > 0f && targetHighlightRect != null && targetHighlightColor != Color.Unspecified) {
                drawTargetHighlight(
                  targetHighlightRect,
                  alpha,
                  paddingPx,
                  widthPx,
                  targetHighlightColor,
                  targetPillColor,
                )
        }
      }
      .focusProperties { canFocus = false }
      .pointerHoverIcon(if (symbolNavState.isLinkHovered) PointerIcon.Hand else PointerIcon.Default, overrideDescendants = true)

  // The gutter and text are top-aligned, so each number lines up with the first visual line of its
  // logical line.
  Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    if (showLineNumbers && lineNumbersText.isNotEmpty()) {
      val numStyle = editorTextStyle.copy(color = lineNumberColor)
      LineNumberGutter(text = lineNumbersText, style = numStyle, modifier = Modifier.padding(end = 12.dp))
    }
    // Each layout is stored so the rects above, which use it as a remember key, can be recomputed.
    Text(
      text = symbolNavState.displayText,
      modifier = symbolNavState.pointerModifier,
      onTextLayout = { textLayoutResult = it },
      style = editorTextStyle,
    )
  }
}

/**
 * Maps logical lines startLineIdx..endLineIdx to visual layout lines and returns their bounding
 * rect. Both indices are clamped to the existing lines. The end uses the last character of the end
 * line, because the line-end offset itself can fall on the next visual line when the line
 * soft-wraps; an empty line uses its start offset.
 */
private fun computeLineRangeRect(
  layout: TextLayoutResult,
  lineOffsets: LineOffsets,
  startLineIdx: Int,
  endLineIdx: Int,
): Rect? {
  val maxLine = lineOffsets.lineCount - 1
  if (maxLine < 0) return null
  val textLength = layout.layoutInput.text.text.length
  val clampedStart = startLineIdx.coerceIn(0, maxLine)
  val clampedEnd = endLineIdx.coerceIn(0, maxLine)
  val lStart = layout.getLineForOffset(lineOffsets.getLineStart(clampedStart).coerceIn(0, textLength))
  val lineEndOffset = lineOffsets.getLineEnd(clampedEnd)
  val lineStartOffset = lineOffsets.getLineStart(clampedEnd)
  val effectiveEndOffset = if (lineEndOffset > lineStartOffset) lineEndOffset - 1 else lineStartOffset
  val lEnd = layout.getLineForOffset(effectiveEndOffset.coerceIn(0, textLength))
  return getRectForLinesOrNull(layout, lStart, lEnd)
}

/**
 * Fades out & in twice before disappearing.
 */
@Composable
private fun rememberTargetHighlightAlpha(targetHighlightKey: Long?, hasTargetLine: Boolean): State<Float> =
  remember(targetHighlightKey) { Animatable(if (hasTargetLine && targetHighlightKey != null) 1f else 0f) }
    .also { highlightAlpha ->
      LaunchedEffect(targetHighlightKey, hasTargetLine) {
        // A new key creates a new Animatable, and a relaunch cancels any running pulse, so each
        // request restarts from full opacity.
        if (hasTargetLine && targetHighlightKey != null) {
          highlightAlpha.snapTo(1f)
          // Runs twice with the current constants: hold at 1 for 350 ms, dim to 0.2 over 450 ms,
          // then return to 1 over 350 ms.
          repeat(TARGET_HIGHLIGHT_PULSE_COUNT - 1) {
            delay(TARGET_HIGHLIGHT_HOLD_MS)
            highlightAlpha.animateTo(
              TARGET_HIGHLIGHT_MIN_PULSE_ALPHA,
              animationSpec = tween(TARGET_HIGHLIGHT_DIM_MS.toInt(), easing = FastOutSlowInEasing),
            )
            highlightAlpha.animateTo(
              1f,
              animationSpec = tween(TARGET_HIGHLIGHT_BRIGHTEN_MS.toInt(), easing = FastOutSlowInEasing),
            )
          }
          // A final hold and a 1500 ms fade to 0 end the sequence at 4150 ms in total.
          delay(TARGET_HIGHLIGHT_HOLD_MS)
          highlightAlpha.animateTo(
            0f,
            animationSpec = tween(TARGET_HIGHLIGHT_FADE_MS.toInt(), easing = FastOutSlowInEasing),
          )
        } else {
          // Without a target or key the highlight is hidden at once, with no animation.
          highlightAlpha.snapTo(0f)
        }
      }
    }
    .asState()

/**
 * The background keeps a color's own alpha when it is already translucent and uses 0.5 for opaque
 * colors, scaled by the animated alpha; e.g. an opaque color at animation alpha 0.2 draws at 0.1.
 * A 4dp rounded pill at the left edge uses the full animated alpha and falls back to the
 * background color when the pill color is Unspecified.
 */
private fun DrawScope.drawTargetHighlight(
  targetHighlightRect: Rect,
  targetHighlightAlpha: Float,
  paddingPx: Float,
  widthPx: Float,
  targetHighlightColor: Color,
  targetPillColor: Color,
) {
  val baseAlpha = if (targetHighlightColor.alpha < 1f) targetHighlightColor.alpha else 0.5f
  val targetHighlightVisibleColor = targetHighlightColor.copy(alpha = baseAlpha * targetHighlightAlpha)
  val targetHighlightHeight = targetHighlightRect.bottom - targetHighlightRect.top
  val targetHighlightWidth = maxOf(widthPx, size.width + paddingPx)
  drawRect(
    color = targetHighlightVisibleColor,
    topLeft = Offset(-paddingPx, targetHighlightRect.top),
    size = Size(width = targetHighlightWidth, height = targetHighlightHeight),
  )
  val pillWidthPx = 4.dp.toPx()
  val pillCornerRadiusPx = 2.dp.toPx()
  drawRoundRect(
    color = (if (targetPillColor != Color.Unspecified) targetPillColor else targetHighlightColor).copy(alpha = targetHighlightAlpha),
    topLeft = Offset(-paddingPx, targetHighlightRect.top),
    size = Size(width = pillWidthPx, height = targetHighlightHeight),
    cornerRadius = CornerRadius(pillCornerRadiusPx, pillCornerRadiusPx),
  )
}

/**
 * Draws a gray sine line centered in a 16dp-tall strip, 2.5dp in amplitude with a 12dp wavelength;
 * a point at x = wavelength / 4 sits amplitude pixels below the center.
 */
@Composable
fun WavyDivider(modifier: Modifier = Modifier) {
  val density = LocalDensity.current
  val amplitude = remember(density) { with(density) { 2.5.dp.toPx() } }
  val wavelength = remember(density) { with(density) { 12.dp.toPx() } }
  val strokeWidth = remember(density) { with(density) { 1.dp.toPx() } }
  val cornerRadius = remember(density) { with(density) { 3.dp.toPx() } }

  Canvas(modifier = modifier.fillMaxWidth().height(16.dp)) {
    val w = size.width
    val h = size.height
    val midY = h / 2f
    val path = Path()
    path.moveTo(0f, midY)
    val step = 2
    // The path is sampled every 2px, and the last x is clamped to the width so the line ends
    // exactly at the edge; a corner path effect rounds the joins between segments.
    for (x in 0 until w.toInt() step step) {
      val startX = x.toFloat()
      val endX = (startX + step).coerceAtMost(w)
      val endY = midY + amplitude * sin(endX * 2 * PI * (1 / wavelength)).toFloat()
      path.lineTo(endX, endY)
    }
    drawPath(
      path = path,
      color = Color.Gray,
      style =
        Stroke(
          width = strokeWidth,
          cap = StrokeCap.Round,
          pathEffect = PathEffect.cornerPathEffect(cornerRadius),
        ),
    )
  }
}

/**
 * Removes duplicates, sorts, and merges consecutive values into inclusive ranges: [5, 1, 2, 2, 3,
 * 7] becomes (1,3), (5,5), (7,7); an empty list gives none.
 */
fun List<Int>.groupToRegions(): List<Pair<Int, Int>> {
  if (isEmpty()) return emptyList()
  val sorted = distinct().sorted()
  val result = mutableListOf<Pair<Int, Int>>()
  var start = sorted[0]
  var end = sorted[0]
  for (i in 1 until sorted.size) {
    if (sorted[i] == end + 1) {
      end = sorted[i]
    } else {
      result.add(start to end)
      start = sorted[i]
      end = sorted[i]
    }
  }
  result.add(start to end)
  return result
}

/**
 * Resolves the target line to the first matching line of a snippet with hunk headers,
 * falling back to any line within the target range.
 */
internal fun findTargetLine(
  snippets: List<DiffSnippet>,
  targetHighlightLine: Int?,
  targetHighlightEndLine: Int? = targetHighlightLine,
): DiffTargetLine? {
  // Without a start line there is no target; an end line before the start collapses the range to
  // the start line.
  val startLine = targetHighlightLine ?: return null
  val endLine = maxOf(startLine, targetHighlightEndLine ?: startLine)
  return firstLineMatching(snippets) { candidateLine -> candidateLine == startLine }
    ?: if (endLine > startLine) {
      firstLineMatching(snippets) { candidateLine -> candidateLine in startLine..endLine }
    } else {
      null
    }
}

/**
 * Scans snippets in order and returns the first line that matches. Only snippets built from parsed
 * hunks are checked, and lines without a new-side number, such as deleted lines, never match.
 */
private fun firstLineMatching(
  snippets: List<DiffSnippet>,
  predicate: (Int) -> Boolean,
): DiffTargetLine? {
  snippets.forEachIndexed { snippetIndex, snippet ->
    if (snippet is DiffSnippet.Code && snippet.hasHunkHeaders) {
      val lineIndex = snippet.lineNumbers.indexOfFirst {
        predicate(it.newLineNumber ?: return@indexOfFirst false)
      }
      if (lineIndex != -1) return DiffTargetLine(snippetIndex, lineIndex)
    }
  }
  return null
}

/**
 * Pure data transform.
 *
 * This function takes an [AnnotatedString] and strips out the "⋮ Hidden Lines" tags,
 * replacing real gaps with structural [DiffSnippet.Divider] items. Added and removed
 * backgrounds are removed from the spans and recorded as line indices instead.
 *
 * Rendering (wavy dividers, line backgrounds) is deferred entirely to the UI layer.
 */
fun processDiffForRendering(
  highlightedDiff: AnnotatedString,
  addedBg: Color,
  removedBg: Color,
  rawDiffContent: String? = null,
  computeLineNumbers: Boolean = false,
  parsedChunks: List<DiffChunk>? = null,
): List<DiffSnippet> {
  // lines() never returns an empty list, so empty text is caught by the isEmpty check on
  // plainText.
  val plainText = highlightedDiff.text
  val allLines = plainText.lines()
  if (allLines.isEmpty() || plainText.isEmpty()) return emptyList()

  // Trimmed equality catches indented markers, and startsWith catches markers followed by more
  // text on the same line.
  val isHidden = BooleanArray(allLines.size) { i ->
    val line = allLines[i].trim()
    line == HIDDEN_LINES_PLACEHOLDER ||
            allLines[i].startsWith(HIDDEN_LINES_PLACEHOLDER)
  }

  // Chunks are needed for real-gap detection. Use pre-parsed chunks when available.
  val chunks = parsedChunks
    ?: if (rawDiffContent.isNullOrEmpty()) emptyList()
    else {
      // A parse failure is treated as having no chunks, which turns every marker into a divider
      // and uses synthetic numbering.
      runCatching { DiffChunk.parse(rawDiffContent) }.getOrDefault(emptyList())
    }

  // Markers in text order; the j-th marker is mapped to a chunk index through headerToChunkOffset.
  val hiddenLineIndices = mutableListOf<Int>()
  for (i in allLines.indices) {
    if (isHidden[i]) hiddenLineIndices.add(i)
  }

  // When a marker comes before the first content line, marker j heads chunk j (offset 0).
  // Otherwise the first chunk has no marker and marker j heads chunk j+1, so chunk k's marker is
  // found at k - 1.
  val firstContentIdx = allLines.indices.firstOrNull { !isHidden[it] && allLines[it].isNotEmpty() } ?: -1
  val hasHeaderBeforeContent = hiddenLineIndices.isNotEmpty() &&
          (firstContentIdx < 0 || hiddenLineIndices[0] < firstContentIdx)
  val headerToChunkOffset = if (hasHeaderBeforeContent) 0 else -1

  val realGaps: Map<Int, Int> = if (chunks.size > 1) {
    val result = mutableMapOf<Int, Int>()
    for (k in 1 until chunks.size) {
      val prev = chunks[k - 1]
      val curr = chunks[k]
      val newLineGap = curr.newStart > (prev.newStart + prev.newLength)
      val oldLineGap = curr.oldStart > (prev.oldStart + prev.oldLength)
      val bothAdditionWithImports =
              prev.isPureImportAddition() && curr.isPureImportAddition()
      if ((newLineGap || oldLineGap) && !bothAdditionWithImports) {
        val headerIdx = k + headerToChunkOffset
        // A marker index outside the list records no gap, so that marker gets no divider.
        if (headerIdx in hiddenLineIndices.indices) {
          result[hiddenLineIndices[headerIdx]] = k
        }
      }
    }
    result
  } else {
    emptyMap()
  }

  val chunkLineNums = if (computeLineNumbers && chunks.isNotEmpty()) {
    // Each chunk's line numbers are computed once; the loop then reads them by chunk and line
    // cursor.
    chunks.map { chunk -> chunk.computeLineNumbers() }
  } else {
    emptyList()
  }

  val offsets = LineOffsetsUtil.create(plainText)

  var startIdx = 0
  var chunkLine = 0
  // Skips leading markers and blank lines. chunkLine counts blank lines that are the first line or
  // do not directly follow a marker: "\n\nfoo" gives 2, so numbering starts at 3, while marker,
  // blank, "foo" gives 0.
  while (startIdx < allLines.size && (isHidden[startIdx] || allLines[startIdx].isEmpty())) {
    if (!isHidden[startIdx] && (startIdx == 0 || !isHidden[startIdx - 1])) {
      chunkLine++
    }
    startIdx++
  }
  var endIdx = allLines.size - 1
  // Trailing markers and blank lines are trimmed as well, so a snippet never starts or ends with
  // them.
  while (endIdx >= startIdx && (isHidden[endIdx] || allLines[endIdx].isEmpty())) {
    endIdx--
  }
  // Text made only of markers and blank lines yields no snippets.
  if (startIdx > endIdx) return emptyList()

  // Parsed gaps are authoritative when available, including the first-hunk header, and may be empty.
  val useParsedGaps = chunks.isNotEmpty()
  val blocks = mutableListOf<DiffSnippet>()
  // Per-snippet accumulators, swapped for fresh ones on each flush; lineIdx is the line's index
  // inside the current snippet, which CodeSnippetView resolves through its own LineOffsets.
  var currentBuilder = AnnotatedString.Builder()
  var currentInserted = mutableListOf<Int>()
  var currentDeleted = mutableListOf<Int>()
  // When no chunks are available, syntheticOldLine and syntheticNewLine track sequential
  // numbering so the gutter still has content to display.
  var currentChunkLineNumbers = mutableListOf<DiffLineNumber>()
  var syntheticOldLine = 1 + chunkLine
  var syntheticNewLine = 1 + chunkLine

  // The chunk cursor starts in the first chunk, past the leading blank lines counted above.
  var currentChunkIdx = 0
  var currentChunkLineIdx = chunkLine
  var lineIdx = 0

  // Drops the trailing newline added before a marker and skips empty snippets. It then resets the
  // text, the index lists and lineIdx, but not the chunk cursor or the synthetic counters, which
  // carry on into the next snippet.
  fun flushSnippet() {
    var finalStr = currentBuilder.toAnnotatedString()
    if (finalStr.text.endsWith("\n")) {
      finalStr = finalStr.subSequence(0, finalStr.length - 1)
    }
    val hasContent = finalStr.text.isNotEmpty()
    if (hasContent) {
      blocks.add(
              DiffSnippet.Code(
                      unstyledText = finalStr,
                      insertedLineIndices = currentInserted.toList(),
                      deletedLineIndices = currentDeleted.toList(),
                      lineNumbers = currentChunkLineNumbers.toList(),
                      hasHunkHeaders = chunks.isNotEmpty(),
              )
      )
    }
    currentBuilder = AnnotatedString.Builder()
    currentInserted = mutableListOf()
    currentDeleted = mutableListOf()
    currentChunkLineNumbers = mutableListOf()
    lineIdx = 0
    // Synthetic line numbers continue across snippets.
  }

  // Walks the trimmed range; markers are consumed separately, and every other line is appended
  // with its styles and numbers.
  var i = startIdx
  while (i <= endIdx) {
    if (isHidden[i]) {
      // With no parsed chunks every marker becomes a divider with a null gap index. With chunks,
      // markers missing from realGaps are dropped without a divider, which joins the code on both
      // sides into one snippet.
      val isRealGap = !useParsedGaps || realGaps.containsKey(i)
      if (isRealGap) {
        flushSnippet()
        blocks.add(DiffSnippet.Divider(gapIndex = realGaps[i]))
      }
      // A marker moves the number cursor to the chunk it heads, hIdx - headerToChunkOffset, and
      // back to that chunk's first line, whether or not a divider was drawn.
      if (computeLineNumbers && chunks.isNotEmpty()) {
        val hIdx = hiddenLineIndices.indexOf(i)
        if (hIdx != -1) {
          val nextChunkIdx = hIdx - headerToChunkOffset
          if (nextChunkIdx in chunks.indices) {
            currentChunkIdx = nextChunkIdx
            currentChunkLineIdx = 0
          }
        }
      }
      // Skips the marker and one blank line after it without counting; further blank lines each
      // advance the chunk line cursor and are never emitted.
      i++
      if (i <= endIdx && allLines[i].isEmpty()) i++
      while (i <= endIdx && allLines[i].isEmpty()) {
        currentChunkLineIdx++
        i++
      }
      continue
    }

    // lineNextStart includes the line separator, so a span that covers only this line's newline
    // still counts for this line; lineEnd excludes it for the copied text.
    val lineStart = offsets.getLineStart(i)
    val lineNextStart = if (i + 1 < allLines.size) offsets.getLineStart(i + 1) else plainText.length
    val lineEnd = offsets.getLineEnd(i)

    val styles = highlightedDiff.spanStyles.filter {
      it.start < lineNextStart && it.end > lineStart
    }
    // Backgrounds are compared without alpha, so a span with the same color at another alpha still
    // marks the line; a line matching both colors is counted as inserted only.
    val isInsertedLine = addedBg != Color.Unspecified && styles.any {
      it.item.background != Color.Unspecified &&
      it.item.background.copy(alpha = 1f) == addedBg.copy(alpha = 1f)
    }
    val isDeletedLine = removedBg != Color.Unspecified && styles.any {
      it.item.background != Color.Unspecified &&
      it.item.background.copy(alpha = 1f) == removedBg.copy(alpha = 1f)
    }

    if (isInsertedLine) currentInserted.add(lineIdx)
    else if (isDeletedLine) currentDeleted.add(lineIdx)

    if (computeLineNumbers) {
      // With chunks, the line takes the next number of the current chunk; the cursor advances only
      // when that chunk has a number list, and an exhausted list gives (null, null).
      val lineNumber = if (chunks.isNotEmpty()) {
        // Lines beyond the parsed chunk's numbering fall back to DiffLineNumber(null, null).
        val list = chunkLineNums.getOrNull(currentChunkIdx)
        list?.getOrNull(currentChunkLineIdx++) ?: DiffLineNumber(null, null)
      } else {
        // Inserted lines get no old number and deleted lines no new number: context, deleted,
        // inserted from 1 and 1 give (1,1), (2,null), (null,2).
        val oldLine = if (isInsertedLine) null else syntheticOldLine++
        val newLine = if (isDeletedLine) null else syntheticNewLine++
        DiffLineNumber(oldLine, newLine)
      }
      currentChunkLineNumbers.add(lineNumber)
    }

    // Only the line's text, without its separator, is copied; the spans are added again below at
    // shifted positions.
    val lineSub = highlightedDiff.subSequence(lineStart, lineEnd)
    val offsetStart = currentBuilder.length
    currentBuilder.append(lineSub.text)

    for (span in styles) {
      var style = span.item
      if (addedBg != Color.Unspecified && style.background == addedBg) style = style.copy(background = Color.Unspecified)
      if (removedBg != Color.Unspecified && style.background == removedBg) style = style.copy(background = Color.Unspecified)

      if (style != SpanStyle()) {
        val effectiveStart = maxOf(span.start, lineStart)
        val effectiveEnd = minOf(span.end, lineEnd)
        val dStart = offsetStart + (effectiveStart - lineStart)
        val dEnd = offsetStart + (effectiveEnd - lineStart)
        if (dStart < dEnd) {
          currentBuilder.addStyle(style, dStart, dEnd)
        }
      }
    }
    // The newline goes between lines but not after the last line of the range.
    lineIdx++
    if (i < endIdx) currentBuilder.append("\n")
    i++
  }

  // The last open snippet is added; text after the final marker ends up there.
  flushSnippet()
  return blocks
}
