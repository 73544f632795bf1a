/*
 * Gives the platform a new SwiftSyntaxHighlighter on every call, whatever the project and file,
 * including when both are null.
 */
package com.android.studio.ios.swift.highlighting

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class SwiftSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter =
        SwiftSyntaxHighlighter()
}
