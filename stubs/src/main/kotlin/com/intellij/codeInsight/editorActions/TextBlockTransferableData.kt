// Stand-in for the IntelliJ Platform's editor clipboard data (com.intellij.codeInsight.editorActions.TextBlockTransferableData):
// extra data copied along with a block of text.
package com.intellij.codeInsight.editorActions

interface TextBlockTransferableData
