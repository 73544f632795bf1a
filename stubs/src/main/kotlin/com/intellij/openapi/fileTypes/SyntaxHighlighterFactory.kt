// Stand-in for the IntelliJ Platform's syntax highlighter factory
// (com.intellij.openapi.fileTypes.SyntaxHighlighterFactory): plugin.xml registers one per language
// (lang.syntaxHighlighterFactory); the stand-in editor asks it for the highlighter of a file.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class SyntaxHighlighterFactory {
  abstract fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter

  companion object {
    @JvmField
    val LANGUAGE_FACTORY = LanguageExtension<SyntaxHighlighterFactory>("com.intellij.lang.syntaxHighlighterFactory")

    @JvmStatic
    fun getSyntaxHighlighter(language: Language, project: Project?, file: VirtualFile?): SyntaxHighlighter? =
      LANGUAGE_FACTORY.forLanguage(language)?.getSyntaxHighlighter(project, file)
  }
}
