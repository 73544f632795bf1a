package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.intellij.openapi.vfs.VirtualFile

/**
 * A wrapper around all the information needed to configure an
 * [com.intellij.openapi.fileEditor.OpenFileDescriptor] for jumping to a line.
 *
 * This class provides the parameters required by
 * [com.intellij.openapi.fileEditor.OpenFileDescriptor]:
 * - [virtualFile]: The file to open (equivalent to `file` in OpenFileDescriptor)
 * - [line]: 0-based line number to navigate to (equivalent to `line` in OpenFileDescriptor)
 * - [endLine]: last line of the target range, defaults to [line]
 * - [offset]: 0-based column/offset within the line (equivalent to `column` in OpenFileDescriptor)
 * - [documentContent]: The document content this navigation target was computed against.
 */
class DiffNavigationTarget(
  val virtualFile: VirtualFile,
  val line: Int,
  val endLine: Int = line,
  val offset: Int = 0,
  val documentContent: CharSequence? = null,
)
