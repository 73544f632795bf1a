// Stand-in for the IDE's XML language support: `.xml` files get PSI of XmlFile, their text in one
// leaf, their tags parsed from it when asked for.
package com.intellij.idea

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTFactory
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.EmptyLexer
import com.intellij.lexer.Lexer
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PlainTextTokenTypes
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import javax.swing.Icon
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

object StandinXmlLanguage : Language("XML")

object StandinXmlFileType : LanguageFileType(StandinXmlLanguage) {
  override fun getName(): String = "XML"

  override fun getDescription(): String = "XML"

  override fun getDefaultExtension(): String = "xml"

  override fun getIcon(): Icon? = null
}

class StandinXmlFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, StandinXmlLanguage), XmlFile {
  override fun getFileType(): FileType = StandinXmlFileType

  /**
   * The root tag is parsed again from the text on each read with the JDK's DOM parser. Text that
   * is not well-formed XML gives null, whereas the IDE's error-tolerant XML parser still gives a
   * root tag.
   */
  override val rootTag: XmlTag?
    get() =
      runCatching {
          val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
          XmlTag(factory.newDocumentBuilder().parse(InputSource(text.reader())).documentElement)
        }
        .getOrNull()
}

class StandinXmlParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?): Lexer = EmptyLexer()

  override fun createParser(project: Project?): PsiParser = throw UnsupportedOperationException("XML text is one leaf")

  override fun getFileNodeType(): IFileElementType = FILE

  override fun getCommentTokens(): TokenSet = TokenSet.EMPTY

  override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY

  override fun createElement(node: ASTNode): PsiElement = throw UnsupportedOperationException(node.elementType.toString())

  override fun createFile(viewProvider: FileViewProvider): PsiFile = StandinXmlFile(viewProvider)

  companion object {
    private val FILE =
      object : IFileElementType("XML_FILE", StandinXmlLanguage) {
        // The whole text becomes one plain-text leaf, so the PSI tree holds no tags or attributes,
        // unlike the IDE's XML PSI.
        override fun parseContents(chameleon: ASTNode): ASTNode = ASTFactory.leaf(PlainTextTokenTypes.PLAIN_TEXT, chameleon.chars)
      }
  }
}
