package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.intellij.diff.tools.util.text.LineOffsets
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.testFramework.LightVirtualFile

/** Opens where a symbol of a diff is declared, in place of opening it in an editor. */
fun interface DiffNavigationHandler {
  fun navigate(target: DiffNavigationTarget)
}

/** Shows more lines of a diff's file around its hunks. */
interface DiffContextExpander {
  /** How many hidden lines lie next to hunk [hunkIndex] in [direction]. */
  fun getExpandableLineCount(hunkIndex: Int, direction: DiffExpandDirection): Int

  fun expand(hunkIndex: Int, direction: DiffExpandDirection)
}

/** A symbol of a diff resolved to where it is declared. */
internal data class ResolvedDiffSymbol(val target: DiffNavigationTarget)

/** The file of a diff and the document its symbols are looked up in: [currentFileContent] when given, else the file's. */
@Composable
internal fun rememberResolvedDiffFile(
  project: Project?,
  filePath: String?,
  currentFileContent: String?,
  isNewFile: Boolean,
  renderSnippets: List<DiffSnippet>,
): Pair<VirtualFile?, Document?> =
  // Looked up again as the diff changes, since a new file exists only once the edit is written.
  remember(project, filePath, currentFileContent, isNewFile, renderSnippets) {
    val file = if (project == null || filePath == null) null else findVirtualFile(filePath, refresh = true, project = project)
    // The given content is the document of a light copy of the file, so that its symbols have PSI to resolve in.
    val document =
      currentFileContent?.let { content -> runReadAction { FileDocumentManager.getInstance().getDocument(LightVirtualFile(file?.name.orEmpty(), content).apply { originalFile = file }) } }
      ?: file?.let { runReadAction { FileDocumentManager.getInstance().getDocument(it) } }
    file to document
  }

/** What a diff snippet shows while the pointer rests on one of its symbols, and the pointer handling that finds it. */
internal class SymbolNavigationState(val displayText: AnnotatedString, val pointerModifier: Modifier, val isLinkHovered: Boolean)

/**
 * Lets the symbols of [snippet] be followed: the symbol under the pointer that resolves, in
 * [document] of [virtualFile], to a declaration shows as a link in [linkColor], and a click opens
 * the declaration through [navigationHandler] (or in an editor).
 */
@Composable
internal fun rememberSymbolNavigationState(
  snippet: DiffSnippet.Code,
  textLayoutResult: TextLayoutResult?,
  lineOffsets: LineOffsets,
  project: Project?,
  virtualFile: VirtualFile?,
  document: Document?,
  navigationHandler: DiffNavigationHandler?,
  linkColor: Color,
): SymbolNavigationState {
  val text = snippet.unstyledText
  // The symbol under the pointer: its range in the snippet and what it resolved to.
  var hovered by remember(snippet, document) { mutableStateOf<Pair<TextRange, DiffSymbolLookupResult>?>(null) }
  val link = hovered?.takeIf { it.second.resolvedSymbol != null }
  val displayText =
    remember(text, link, linkColor) {
      link?.let { (range, _) ->
        AnnotatedString.Builder(text).apply { addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), range.startOffset, range.endOffset) }.toAnnotatedString()
      } ?: text
    }
  if (project == null || virtualFile == null || document == null) return SymbolNavigationState(displayText, Modifier, false)
  val pointerModifier =
    Modifier.pointerInput(snippet, textLayoutResult, document) {
      awaitPointerEventScope {
        while (true) {
          val event = awaitPointerEvent()
          when (event.type) {
            PointerEventType.Move -> hovered = textLayoutResult?.let { lookUpSymbol(project, snippet, it, lineOffsets, document, event.changes.first().position) }
            PointerEventType.Exit -> hovered = null
            PointerEventType.Release ->
              hovered?.second?.resolvedSymbol?.target?.let { target ->
                navigationHandler?.navigate(target) ?: OpenFileDescriptor(project, target.virtualFile, target.line, target.offset).navigate(true)
              }
          }
        }
      }
    }
  return SymbolNavigationState(displayText, pointerModifier, link != null)
}

/** The symbol of [snippet] at [position] of its layout, mapped to [document] and resolved there; null off a symbol or a line the document no longer has. */
private fun lookUpSymbol(
  project: Project,
  snippet: DiffSnippet.Code,
  layout: TextLayoutResult,
  lineOffsets: LineOffsets,
  document: Document,
  position: Offset,
): Pair<TextRange, DiffSymbolLookupResult>? {
  val text = snippet.unstyledText.text
  if (layout.layoutInput.text.text != text) return null
  val offset = layout.getOffsetForPosition(position)
  if (offset !in text.indices || !DiffCoordinateMapper.isIdentifierChar(text[offset])) return null
  val snippetPosition = DiffCoordinateMapper.snippetOffsetToPosition(text, offset, lineOffsets = lineOffsets) ?: return null
  val documentPosition = DiffCoordinateMapper.snippetPositionToDocumentOffset(snippetPosition, snippet.lineNumbers, document) ?: return null
  if (!DiffCoordinateMapper.isSnippetLineMatchingDocument(text, snippetPosition.lineIndex, documentPosition.line, document, lineOffsets = lineOffsets)) return null
  val documentRange = DiffCoordinateMapper.identifierRangeAt(document.charsSequence, documentPosition.offset) ?: return null
  val snippetRange =
    DiffCoordinateMapper.documentRangeToSnippetRange(text, snippetPosition.lineIndex, documentPosition.line, documentRange, document, lineOffsets = lineOffsets)
      ?: return null
  val resolved =
    runReadAction {
      val declaration = PsiDocumentManager.getInstance(project).getPsiFile(document)?.findReferenceAt(documentPosition.offset)?.resolve()?.navigationElement
      val file = declaration?.containingFile?.virtualFile
      val declarationDocument = file?.let { FileDocumentManager.getInstance().getDocument(it) }
      if (declarationDocument == null) null
      else {
        val line = declarationDocument.getLineNumber(declaration.textOffset)
        // A declaration in the light copy of the diff's file opens in the file itself.
        ResolvedDiffSymbol(DiffNavigationTarget((file as? LightVirtualFile)?.originalFile ?: file, line, offset = declaration.textOffset - declarationDocument.getLineStartOffset(line), documentContent = declarationDocument.immutableCharSequence))
      }
    }
  return snippetRange to DiffSymbolLookupResult(documentRange, resolved)
}
