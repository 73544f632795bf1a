/*
 * Pairs a reviewed file with a string of its original contents.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.vfs.VirtualFile

data class ModifiedFile(
  override val virtualFile: VirtualFile,
  val originalContents: String,
) : FileToReview
