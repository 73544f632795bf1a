package com.android.studio.ml.linkify

import java.io.File

/** Link which points to a local file path. */
class MarkdownPathLink(
  override val markdown: String,
  override val start: Int,
  override val end: Int,
  override val label: String,
  override val url: String,
  override val file: File,
) : MarkdownLink
