/*
 * Builds a flat outline of a Java or Kotlin PSI file. getStructureItems walks the tree once in
 * document order and keeps the elements that isDeclaration accepts. For each it records how many
 * declaration ancestors enclose it, its 1-based first and last lines from the file's document, and
 * a one-line header from signature. The icon is looked up again each time it is read.
 */
package com.google.aiplugin.agents.tools.read

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.Icon
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclarationWithBody
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtTypeAlias

/** A declaration of a file's outline: its nesting depth, its signature, its lines (from 1) and its icon. */
class StructureItem(val element: PsiElement, val indent: Int, val signature: String, val lineRange: Pair<Int, Int>?) {
  /**
   * getIcon can throw for some elements; any failure yields null so the outline still builds.
   */
  val icon: Icon?
    get() = runCatching { element.getIcon(0) }.getOrNull()

  companion object {
    /** The classes and members of a Java or Kotlin file, in the order they appear. */
    fun getStructureItems(file: PsiFile): List<StructureItem> {
      val document = file.viewProvider.document
      val items = mutableListOf<StructureItem>()
      PsiTreeUtil.processElements(file) { element ->
        if (isDeclaration(element)) {
          // Only enclosing declarations count: a function in a class gets 1, a top-level class
          // gets 0, and blocks or other nodes between them add nothing.
          val depth = generateSequence(element.parent) { it.parent }.takeWhile { it != file }.count(::isDeclaration)
          // Document line numbers start at 0, hence the +1. The range is null when the file has no
          // document.
          val range = document?.let { it.getLineNumber(element.textRange.startOffset) + 1 to it.getLineNumber(element.textRange.endOffset) + 1 }
          items += StructureItem(element, depth, signature(element), range)
        }
        // Returning true keeps the walk going into children, so nested members are listed too.
        true
      }
      return items
    }

    // Local Kotlin functions and properties are rejected, so variables and helpers inside bodies
    // are not listed.
    private fun isDeclaration(element: PsiElement): Boolean =
      element is PsiClass || element is PsiMethod || element is PsiField ||
        element is KtClassOrObject || element is KtNamedFunction && !element.isLocal || element is KtProperty && !element.isLocal || element is KtTypeAlias

    /** The declaration's text up to its body or initializer, comments left out, on one line. */
    private fun signature(element: PsiElement): String {
      // This is where the header ends. It is the brace or body start, one character before a Java
      // field initializer, or the "=" token for Kotlin expression bodies and initialized
      // properties. Null means the whole element is kept.
      val bodyStart =
        when (element) {
          is PsiClass -> element.lBrace?.textRange?.startOffset
          is PsiMethod -> element.body?.textRange?.startOffset
          is PsiField -> element.initializer?.textRange?.startOffset?.let { it - 1 }
          is KtClassOrObject -> element.getBody()?.textRange?.startOffset
          is KtDeclarationWithBody -> element.bodyExpression?.textRange?.startOffset?.let { start -> if (element.hasBlockBody()) start else element.equalsToken?.textRange?.startOffset ?: start }
          is KtProperty -> (element.initializer ?: element.delegateExpression)?.textRange?.startOffset?.let { element.equalsToken?.textRange?.startOffset ?: it }
          else -> null
        }
      // The header starts at the first child that is neither comment nor whitespace, so a leading
      // doc comment is not part of it.
      val start =
        generateSequence(element.firstChild) { it.nextSibling }.firstOrNull { it !is PsiComment && it !is PsiWhiteSpace }?.textRange?.startOffset
          ?: element.textRange.startOffset
      val end = bodyStart ?: element.textRange.endOffset
      // coerceAtMost keeps substring from failing if the computed start lies past the end.
      val text = element.containingFile.text.substring(start.coerceAtMost(end), end)
      // For example, "fun f(x: Int) =\n  x + 1" ends before "=" and becomes "fun f(x: Int)". Line
      // breaks and runs of spaces collapse to single spaces, and a trailing "=" or ";" is removed.
      return text.replace(Regex("\\s+"), " ").trim().removeSuffix("=").removeSuffix(";").trim()
    }
  }
}
