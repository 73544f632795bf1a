package com.android.studio.ml.linkify

import java.io.File

/** Link that points to a URL; `file` may be null. */
class MarkdownUrlLink(
  override val markdown: String,
  override val start: Int,
  override val end: Int,
  override val label: String,
  override val url: String,
  override val file: File?,
) : MarkdownLink
