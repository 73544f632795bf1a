// Stand-in for the IDE's text editor: shows a file's document, writes edits back to it, and joins the
// language extensions that plugin.xml registers for the file's language: colours from the syntax
// highlighter and the highlight visitors, fold regions from the folding builder (a marker in the
// gutter folds and unfolds each), matched and paired braces from the brace matcher, paired quotes
// from the quote handler, a "Comment Line" action (Ctrl+/ and the right-click menu, below it the
// actions added to EditorPopupMenu) from the commenter,
// breadcrumbs at the caret, and a structure panel from the structure view factory; and the plug-in's
// highlighters (StandinMarkupModel).
package com.intellij.idea

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightVisitor
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.codeInsight.editorActions.QuoteHandler
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.Language
import com.intellij.lang.LanguageCommenters
import com.intellij.lang.LanguageExtension
import com.intellij.lang.PairedBraceMatcher
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.lang.folding.LanguageFolding
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.tree.IElementType
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextPane
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultHighlighter
import javax.swing.text.DocumentFilter
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel

class StandinEditor(val host: StandinHost, val file: VirtualFile, private val document: Document) : com.intellij.openapi.util.UserDataHolderBase(), Editor {
  /** A token of the highlighting lexer, in document offsets. */
  class Token(val start: Int, val end: Int, val type: IElementType)

  /** A folded region (document offsets) shown as its placeholder. */
  private class Fold(var start: Int, var end: Int, val placeholder: String)

  val textPane = object : JTextPane() {
    override fun getScrollableTracksViewportWidth() = parent.width >= ui.getPreferredSize(this).width

    /** The right-click menu, made anew each time: Comment Line, then the IDE's editor menu in this editor's context. */
    override fun getComponentPopupMenu() = JPopupMenu().also { menu ->
      menu.add(actionMap["commentLine"]).isEnabled = commenter != null
      MainFrame.menuItems(ActionManager.getInstance().getAction("EditorPopupMenu") as ActionGroup, dataContext(), "EditorPopup").forEach { menu.add(it) }
    }
  }
  private val language: Language? = (file.fileType as? LanguageFileType)?.language
  private val highlighter = language?.let { SyntaxHighlighterFactory.getSyntaxHighlighter(it, host.project, file) }
  private val braceMatcher = language?.let { BRACE_MATCHERS.forLanguage(it) }
  private val quoteHandler = language?.let { QUOTE_HANDLERS.forLanguage(it) }
  private val commenter = language?.let { LanguageCommenters.INSTANCE.forLanguage(it) }
  private val foldingBuilder = language?.let { LanguageFolding.INSTANCE.forLanguage(it) }
  private val structureFactory = language?.let { STRUCTURE_VIEW_FACTORIES.forLanguage(it) }
  private val breadcrumbsProvider =
    language?.let { lang -> BREADCRUMBS.extensionList.firstOrNull { provider -> provider.getLanguages().any { lang.isKindOf(it) } } }

  var tokens: List<Token> = emptyList()
    private set
  var psiFile: PsiFile? = null
    private set
  var folds: List<FoldingDescriptor> = emptyList()
    private set
  private val collapsed = mutableListOf<Fold>()
  private var updating = false
  private var editing = false
  private var braceTags = emptyList<Any>()

  private val markupModel = StandinMarkupModel(this)
  val breadcrumbs = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))
  val structure = JTree(DefaultMutableTreeNode())
  private val gutter = FoldGutter()
  val component: JComponent

  init {
    textPane.font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    textPane.styledDocument.let { (it as javax.swing.text.AbstractDocument).documentFilter = EditFilter() }
    val comment = object : AbstractAction("Comment Line") {
      override fun actionPerformed(e: ActionEvent) = commentLine()
    }
    textPane.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.CTRL_DOWN_MASK), "commentLine")
    textPane.actionMap.put("commentLine", comment)
    textPane.addCaretListener { if (!updating) { matchBraces(); updateBreadcrumbs() } }
    structure.isRootVisible = true
    structure.cellRenderer = object : DefaultTreeCellRenderer() {
      override fun getTreeCellRendererComponent(tree: JTree, value: Any?, sel: Boolean, exp: Boolean, leaf: Boolean, row: Int, focus: Boolean): Component {
        val element = (value as DefaultMutableTreeNode).userObject as? TreeElement
        super.getTreeCellRendererComponent(tree, element?.getPresentation()?.presentableText ?: "", sel, exp, leaf, row, focus)
        icon = element?.getPresentation()?.getIcon(false)
        return this
      }
    }
    structure.addTreeSelectionListener { e ->
      val element = ((e.path.lastPathComponent as DefaultMutableTreeNode).userObject as? StructureViewTreeElement)?.getValue() as? PsiElement
      if (element != null && !updating) caretModel.moveToOffset(element.textRange.startOffset)
    }
    val editor = JPanel(BorderLayout())
    if (breadcrumbsProvider != null) editor.add(breadcrumbs, BorderLayout.NORTH)
    editor.add(JScrollPane(textPane).apply { setRowHeaderView(gutter) }, BorderLayout.CENTER)
    component =
      if (structureFactory == null) editor
      else JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editor, JScrollPane(structure)).apply { resizeWeight = 0.75 }
    refresh()
    folds.filter { foldingBuilder!!.isCollapsedByDefault(it.element) }.forEach(::toggleFold)
    // Changes that others make to the document (another editor, a tool) show here too.
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Any change made outside this editor unfolds every region here, because `collapsed` is
        // cleared before the refresh. IntelliJ's editor keeps its fold regions and their folded
        // state across document edits.
        if (!editing) SwingUtilities.invokeLater { collapsed.clear(); refresh() }
      }
    })
  }

  override fun getDocument(): Document = document

  /** This editor's data, as the actions of its menu ask for it. */
  fun dataContext(): DataContext = DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> host.project
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.PSI_FILE.name -> PsiManager.getInstance(host.project).findFile(file)
      CommonDataKeys.EDITOR.name -> this
      CommonDataKeys.CARET.name -> caretModel.primaryCaret
      "contextComponent" -> textPane
      else -> null
    }
  }

  override fun getMarkupModel(): StandinMarkupModel = markupModel

  override fun getLineHeight(): Int = textPane.getFontMetrics(textPane.font).height

  override fun offsetToXY(offset: Int): java.awt.Point = textPane.modelToView2D(toView(offset))?.bounds?.location ?: java.awt.Point()

  /** Moves the caret to a document offset, unfolding the regions that hide it. */
  override fun getCaretModel(): com.intellij.openapi.editor.CaretModel =
    object : com.intellij.openapi.editor.CaretModel {
      override fun moveToOffset(offset: Int) {
        if (collapsed.removeAll { it.start < offset && offset < it.end }) { restyle(); gutter.repaint() }
        textPane.caretPosition = toView(offset).coerceIn(0, textPane.document.length)
      }

      override fun getOffset(): Int = toDocument(textPane.caretPosition) ?: 0

      // This returns a snapshot: its offset and logical position are fixed when it is created and
      // do not follow later caret moves. IntelliJ's Caret is a live object, so its offset always
      // reads the current position.
      override fun getPrimaryCaret(): com.intellij.openapi.editor.Caret {
        val offset = getOffset()
        val line = document.getLineNumber(offset)
        return object : com.intellij.openapi.editor.Caret {
          override val offset = offset
          override val logicalPosition = com.intellij.openapi.editor.LogicalPosition(line, offset - document.getLineStartOffset(line))
        }
      }
    }

  /** Shows a component inlay's component below the line of its offset, over the lines after it. */
  override fun getInlayModel(): com.intellij.openapi.editor.InlayModel =
    object : com.intellij.openapi.editor.InlayModel {
      // The inlay is shown only when the renderer is a ComponentInlayRenderer; any other renderer
      // gives null here. IntelliJ's inlay model paints any EditorCustomElementRenderer. `priority`
      // and `relatesToPrecedingText` are ignored. The offset stays fixed when text is edited,
      // whereas IntelliJ's inlays move with the document. The component lies over the following
      // lines instead of pushing them down.
      override fun <T : com.intellij.openapi.editor.EditorCustomElementRenderer> addBlockElement(
        offset: Int,
        relatesToPrecedingText: Boolean,
        showAbove: Boolean,
        priority: Int,
        renderer: T,
      ): com.intellij.openapi.editor.Inlay<T>? {
        val component = (renderer as? com.intellij.openapi.editor.ComponentInlayRenderer<*>)?.component ?: return null
        textPane.add(component)
        val inlay =
          object : com.intellij.openapi.editor.Inlay<T> {
            override val renderer = renderer

            override fun update() {
              val line = document.getLineNumber(offset.coerceIn(0, document.textLength))
              val y = offsetToXY(document.getLineStartOffset(line)).y + lineHeight * (if (showAbove) 0 else 1)
              val size = component.preferredSize
              // The box is at least 400 by 60 pixels, whatever the component's preferred size.
              // IntelliJ sizes a block inlay from its renderer.
              component.setBounds(0, y, maxOf(size.width, 400), maxOf(size.height, 60))
              component.revalidate()
              textPane.repaint()
            }

            override fun dispose() {
              textPane.remove(component)
              textPane.repaint()
            }
          }
        inlay.update()
        return inlay
      }
    }

  override fun getProject(): com.intellij.openapi.project.Project = host.project

  override fun getScrollingModel(): com.intellij.openapi.editor.ScrollingModel =
    object : com.intellij.openapi.editor.ScrollingModel {
      // `scrollType` is ignored, so the caret is only scrolled just into view. IntelliJ's
      // ScrollType values such as CENTER place the caret line in the middle of the visible area.
      override fun scrollToCaret(scrollType: com.intellij.openapi.editor.ScrollType) {
        textPane.modelToView2D(textPane.caretPosition)?.bounds?.let(textPane::scrollRectToVisible)
      }

      override fun getVisibleArea(): java.awt.Rectangle = textPane.visibleRect
    }

  override fun getSelectionModel(): com.intellij.openapi.editor.SelectionModel =
    object : com.intellij.openapi.editor.SelectionModel {
      override fun setSelection(startOffset: Int, endOffset: Int) = textPane.select(toView(startOffset), toView(endOffset))

      override fun removeSelection() = textPane.select(textPane.caretPosition, textPane.caretPosition)

      override fun getSelectionStart(): Int = toDocument(textPane.selectionStart) ?: 0

      override fun getSelectionEnd(): Int = toDocument(textPane.selectionEnd) ?: selectionStart

      // `allCarets` is ignored because this editor has a single caret. A selection with an end
      // inside a folded placeholder falls back to the start, which gives an empty string.
      override fun getSelectedText(allCarets: Boolean): String? = if (hasSelection()) document.charsSequence.substring(selectionStart, selectionEnd) else null
    }

  /** Re-reads the document: tokens, tree, fold regions, colours, structure and breadcrumbs. */
  fun refresh() {
    val text = document.immutableCharSequence
    tokens = lex(text)
    psiFile = language?.let { lang ->
      ApplicationManager.getApplication().runReadAction<PsiFile> { PsiFileFactory.getInstance(host.project).createFileFromText(file.name, lang, text) }
    }
    val psi = psiFile
    // The core's folding builder for Java is a placeholder that has no fold regions to build.
    folds =
      if (psi == null || foldingBuilder == null) emptyList()
      else try { foldingBuilder.buildFoldRegions(psi.node, document).sortedBy { it.range.startOffset } } catch (_: AbstractMethodError) { emptyList() }
    collapsed.retainAll { fold -> folds.any { it.range.startOffset == fold.start && it.range.endOffset == fold.end } }
    restyle()
    if (psi != null) rebuildStructure(psi)
    matchBraces()
    updateBreadcrumbs()
    gutter.revalidate()
    gutter.repaint()
  }

  private fun lex(text: CharSequence): List<Token> {
    val lexer = highlighter?.highlightingLexer ?: return emptyList()
    lexer.start(text)
    return buildList {
      while (lexer.tokenType != null) {
        add(Token(lexer.tokenStart, lexer.tokenEnd, lexer.tokenType!!))
        lexer.advance()
      }
    }
  }

  /** The highlights of the registered highlight visitors that suit [psi], each visitor cloned for this pass. */
  fun highlightInfos(psi: PsiFile): List<HighlightInfo> =
    HIGHLIGHT_VISITORS.getExtensionList(host.project).map { it.clone() }.filter { it.suitableForFile(psi) }.flatMap { visitor ->
      val holder = HighlightInfoHolder(psi)
      visitor.analyze(psi, true, holder) { SyntaxTraverser.psiTraverser(psi).forEach(visitor::visit) }
      holder.infos
    }

  // Text pane offsets differ from document offsets by the folded regions before them.

  /** The text pane offset of document [offset]; inside a folded region, the start of its placeholder. */
  fun toView(offset: Int): Int {
    var delta = 0
    for (fold in collapsed) {
      if (offset <= fold.start) break
      if (offset < fold.end) return fold.start - delta
      delta += fold.end - fold.start - fold.placeholder.length
    }
    return offset - delta
  }

  /** The document offset of text pane [offset], or null inside a placeholder. */
  fun toDocument(offset: Int): Int? {
    var delta = 0
    for (fold in collapsed) {
      val viewStart = fold.start - delta
      if (offset <= viewStart) break
      if (offset < viewStart + fold.placeholder.length) return null
      delta += fold.end - fold.start - fold.placeholder.length
    }
    return offset + delta
  }

  private fun viewText(): String {
    val text = document.charsSequence
    val view = StringBuilder()
    var from = 0
    for (fold in collapsed) {
      view.append(text, from, fold.start).append(fold.placeholder)
      from = fold.end
    }
    return view.append(text, from, text.length).toString()
  }

  private fun restyle() {
    updating = true
    try {
      val view = viewText()
      if (textPane.text != view) {
        val caret = toDocument(textPane.caretPosition.coerceAtMost(textPane.document.length))
        textPane.text = view
        textPane.caretPosition = toView(caret ?: 0).coerceAtMost(view.length)
      }
      val doc = textPane.styledDocument
      doc.setCharacterAttributes(0, doc.length, SimpleAttributeSet().apply { StyleConstants.setForeground(this, Color.BLACK) }, true)
      // Only the last key that the highlighter returns for a token is applied. IntelliJ merges
      // every key in the array, with later keys over earlier ones, so attributes set only by an
      // earlier key are lost here.
      highlighter?.let { h -> tokens.forEach { color(it.start, it.end, h.getTokenHighlights(it.type).lastOrNull()) } }
      psiFile?.let { psi -> highlightInfos(psi).forEach { color(it.startOffset, it.endOffset, it.forcedTextAttributesKey ?: it.type.getAttributesKey()) } }
      for (fold in collapsed) doc.setCharacterAttributes(toView(fold.start), fold.placeholder.length, StandinColorScheme.style(StandinColorScheme.FOLDED), true)
      markupModel.repaint()
    } finally {
      updating = false
    }
  }

  /** Colours the visible parts of document range [start, end) with [key]. */
  private fun color(start: Int, end: Int, key: TextAttributesKey?) {
    val style = StandinColorScheme.get(key)?.let(StandinColorScheme::style) ?: return
    var from = start
    for (fold in collapsed) {
      if (fold.end <= from) continue
      if (fold.start >= end) break
      if (fold.start > from) textPane.styledDocument.setCharacterAttributes(toView(from), fold.start - from, style, false)
      from = maxOf(from, fold.end)
    }
    if (from < end) textPane.styledDocument.setCharacterAttributes(toView(from), end - from, style, false)
  }

  /** Folds the region of [descriptor], or unfolds it if it is folded. */
  fun toggleFold(descriptor: FoldingDescriptor) {
    val start = descriptor.range.startOffset
    val end = descriptor.range.endOffset
    if (!collapsed.removeIf { it.start == start && it.end == end }) {
      if (collapsed.any { it.start < start && end <= it.end }) return
      // Folding an outer region drops the folded regions inside it, so they come back unfolded
      // when it opens. IntelliJ remembers the folded state of nested regions.
      collapsed.removeAll { start <= it.start && it.end <= end }
      // The placeholder always comes from the builder, or "..." if the builder has none. A
      // placeholder text given to the FoldingDescriptor itself is ignored, while IntelliJ shows
      // the descriptor's own placeholder first.
      collapsed += Fold(start, end, foldingBuilder?.getPlaceholderText(descriptor.element) ?: "...")
      collapsed.sortBy { it.start }
    }
    restyle()
    gutter.revalidate()
    gutter.repaint()
  }

  fun isFolded(descriptor: FoldingDescriptor): Boolean =
    collapsed.any { it.start == descriptor.range.startOffset && it.end == descriptor.range.endOffset }

  private fun tokenIndexAt(offset: Int): Int = tokens.indexOfFirst { offset >= it.start && offset < it.end }

  private fun iteratorAt(offset: Int): HighlighterIterator = object : HighlighterIterator {
    var index = tokenIndexAt(offset).let { if (it < 0) tokens.size else it }

    override fun getStart() = tokens[index].start

    override fun getEnd() = tokens[index].end

    override fun getTokenType() = tokens.getOrNull(index)?.type

    override fun advance() { index++ }

    override fun retreat() { index-- }

    override fun atEnd() = index !in tokens.indices

    override fun getDocument(): Document = this@StandinEditor.document
  }

  /** Replaces document range [start, end) with [text]; folded regions after it move along. */
  private fun edit(start: Int, end: Int, text: String) {
    editing = true
    try {
      ApplicationManager.getApplication().runWriteAction { document.replaceString(start, end, text) }
    } finally {
      editing = false
    }
    val delta = text.length - (end - start)
    collapsed.removeAll { end > start && start <= it.start && it.end <= end }
    collapsed.filter { it.start >= end }.forEach { it.start += delta; it.end += delta }
    tokens = lex(document.immutableCharSequence)
  }

  /** Writes each edit of the text pane to the document, types over closing braces and quotes, and pairs opening ones. */
  private inner class EditFilter : DocumentFilter() {
    override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) = replace(fb, offset, 0, string, attr)

    override fun remove(fb: FilterBypass, offset: Int, length: Int) = replace(fb, offset, length, "", null)

    override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
      if (updating) return super.replace(fb, offset, length, text, attrs)
      val start = toDocument(offset)
      val end = toDocument(offset + length)
      if (start == null || end == null) return Toolkit.getDefaultToolkit().beep()
      val typed = text.orEmpty()
      val isTyping = length == 0 && typed.length == 1
      if (isTyping && typesOver(start, typed[0])) return moveCaret(offset + 1)
      edit(start, end, typed)
      super.replace(fb, offset, length, text, attrs)
      if (isTyping) {
        pairFor(start, typed[0])?.let { closing ->
          edit(start + 1, start + 1, closing)
          super.insertString(fb, offset + 1, closing, attrs)
          moveCaret(offset + 1)
        }
      }
      SwingUtilities.invokeLater(::refresh)
    }
  }

  private fun moveCaret(offset: Int) = SwingUtilities.invokeLater { textPane.caretPosition = offset }

  /** Whether typing [c] at [offset] steps over the same closing brace or quote instead of inserting it. */
  private fun typesOver(offset: Int, c: Char): Boolean {
    val token = tokens.getOrNull(tokenIndexAt(offset)) ?: return false
    if (document.charsSequence[offset] != c) return false
    val closesBrace = token.start == offset && token.end == offset + 1 && braceMatcher?.getPairs()?.any { it.rightBraceType == token.type } == true
    return closesBrace || quoteHandler?.isClosingQuote(iteratorAt(offset), offset) == true
  }

  /** The closing brace or quote to type along with [c] just typed at [offset], if the language's handlers allow one there. */
  private fun pairFor(offset: Int, c: Char): String? {
    val token = tokens.getOrNull(tokenIndexAt(offset)) ?: return null
    val pair = braceMatcher?.getPairs()?.firstOrNull { it.leftBraceType == token.type && token.end == offset + 1 }
    if (pair != null) {
      val context = tokens.getOrNull(tokenIndexAt(offset + 1))?.type
      if (!braceMatcher!!.isPairedBracesAllowedBeforeType(pair.leftBraceType, context)) return null
      return CLOSING_BRACES.map(Char::toString).firstOrNull { lex(it).singleOrNull()?.type == pair.rightBraceType }
    }
    val handler = quoteHandler ?: return null
    if (c != '"' && c != '\'' || !handler.isOpeningQuote(iteratorAt(offset), offset)) return null
    val literal = document.charsSequence.subSequence(token.start, token.end)
    return if (literal.length == 1 || literal.last() != c) c.toString() else null
  }

  /** Highlights the brace at the caret and the one it pairs with. */
  private fun matchBraces() {
    braceTags.forEach(textPane.highlighter::removeHighlight)
    braceTags = emptyList()
    val pairs = braceMatcher?.getPairs() ?: return
    val caret = toDocument(textPane.caretPosition) ?: return
    for (index in listOf(tokenIndexAt(caret), tokenIndexAt(caret - 1)).filter { it >= 0 }) {
      val token = tokens[index]
      val pair = pairs.firstOrNull { it.leftBraceType == token.type || it.rightBraceType == token.type } ?: continue
      val step = if (pair.leftBraceType == token.type) 1 else -1
      var depth = 0
      var other = index
      while (other in tokens.indices) {
        if (tokens[other].type == token.type) depth++ else if (tokens[other].type == (if (step > 0) pair.rightBraceType else pair.leftBraceType)) depth--
        if (depth == 0) break
        other += step
      }
      if (other !in tokens.indices) continue
      val painter = DefaultHighlighter.DefaultHighlightPainter(StandinColorScheme.MATCHED_BRACE)
      braceTags = listOf(token, tokens[other]).map { textPane.highlighter.addHighlight(toView(it.start), toView(it.end), painter) }
      return
    }
  }

  /** Toggles the commenter's line comment prefix at the start of each line of the selection. */
  fun commentLine() {
    val prefix = commenter?.lineCommentPrefix ?: return
    val selectionStart = toDocument(textPane.selectionStart) ?: return
    val selectionEnd = toDocument(textPane.selectionEnd) ?: return
    // Every folded region is unfolded before commenting. IntelliJ's Comment Line action leaves the
    // fold state alone.
    collapsed.clear()
    val text = document.charsSequence
    val first = document.getLineNumber(selectionStart)
    val last = document.getLineNumber(if (selectionEnd > selectionStart && text[selectionEnd - 1] == '\n') selectionEnd - 1 else selectionEnd)
    val lines = (first..last).map { document.getLineStartOffset(it) until document.getLineEndOffset(it) }
    val uncomment = lines.filter { text.subSequence(it.first, it.last + 1).isNotBlank() }
      .all { text.subSequence(it.first, it.last + 1).trimStart().startsWith(prefix) }
    for (line in lines.asReversed()) {
      // The prefix goes at column 0 of each line, whatever the indentation.
      if (!uncomment) edit(line.first, line.first, prefix)
      else {
        val at = (line.first..line.last).firstOrNull { !text[it].isWhitespace() } ?: continue
        edit(at, at + prefix.length, "")
      }
    }
    refresh()
  }

  private fun rebuildStructure(psi: PsiFile) {
    val builder = structureFactory?.getStructureViewBuilder(psi) as? TreeBasedStructureViewBuilder ?: return
    fun node(element: TreeElement): DefaultMutableTreeNode =
      DefaultMutableTreeNode(element).apply { element.getChildren().forEach { add(node(it)) } }
    updating = true
    try {
      structure.model = DefaultTreeModel(node(builder.createStructureViewModel(this).getRoot()))
      var row = 0
      while (row < structure.rowCount) structure.expandRow(row++)
    } finally {
      updating = false
    }
  }

  private fun updateBreadcrumbs() {
    val provider = breadcrumbsProvider ?: return
    val psi = psiFile ?: return
    val offset = toDocument(textPane.caretPosition) ?: return
    val crumbs = generateSequence(psi.findElementAt(offset)) { it.parent }.takeWhile { it !is PsiFile }.filter(provider::acceptElement).toList()
    breadcrumbs.removeAll()
    crumbs.asReversed().forEachIndexed { index, element ->
      if (index > 0) breadcrumbs.add(JLabel("\u203A"))
      breadcrumbs.add(JLabel(provider.getElementInfo(element), provider.getElementIcon(element), JLabel.LEADING))
    }
    if (crumbs.isEmpty()) breadcrumbs.add(JLabel(" "))
    breadcrumbs.revalidate()
    breadcrumbs.repaint()
  }

  /** The gutter: a box at the first line of each fold region, "+" when folded and "-" when not; a click toggles it. */
  private inner class FoldGutter : JComponent() {
    init {
      addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          markers().firstOrNull { (_, y) -> e.y in y - 2..y + 11 }?.let { toggleFold(it.first) }
        }
      })
    }

    /** The visible fold regions, the outermost first on each line, with the top of their marker. */
    fun markers(): List<Pair<FoldingDescriptor, Int>> =
      folds.filter { f -> collapsed.none { it.start < f.range.startOffset && f.range.startOffset < it.end } }
        .map { it to textPane.modelToView2D(toView(it.range.startOffset)).bounds.let { r -> r.y + (r.height - 9) / 2 } }
        .distinctBy { it.second }

    override fun getPreferredSize() = Dimension(16, textPane.preferredSize.height)

    override fun paintComponent(g: Graphics) {
      g.color = Color(0xF0, 0xF0, 0xF0)
      g.fillRect(0, 0, width, height)
      for ((fold, y) in markers()) {
        g.color = Color.WHITE
        g.fillRect(3, y, 9, 9)
        g.color = Color.GRAY
        g.drawRect(3, y, 9, 9)
        g.drawLine(5, y + 4, 10, y + 4)
        if (isFolded(fold)) g.drawLine(7, y + 2, 7, y + 7)
      }
    }
  }

  companion object {
    private const val CLOSING_BRACES = ")]}>"
    private val BRACE_MATCHERS = LanguageExtension<PairedBraceMatcher>("com.intellij.lang.braceMatcher")
    private val QUOTE_HANDLERS = LanguageExtension<QuoteHandler>("com.intellij.lang.quoteHandler")
    private val STRUCTURE_VIEW_FACTORIES = LanguageExtension<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory")
    private val BREADCRUMBS = ExtensionPointName<BreadcrumbsProvider>("com.intellij.breadcrumbsInfoProvider")
    private val HIGHLIGHT_VISITORS = ExtensionPointName<HighlightVisitor>("com.intellij.highlightVisitor")
  }
}
