package com.android.studio.ml.bot.skills

import java.net.URL
import java.nio.file.Path

/** Fetches a file. */
interface Downloader {
  /** Saves [url] at [destinationPath], unless the server answers that the copy of [eTag] is still current; the file's ETag. */
  fun download(url: URL, destinationPath: Path, eTag: String?): String?
}
