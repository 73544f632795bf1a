/*
 * Keeps titled notes as one JSON object on disk, mapping each title to a Note. Every call reads
 * the whole file again, so notes written by another MemoryTools over the same path show up on the
 * next call.
 */
package com.android.studio.ml.npa.tools

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.nio.file.Files
import java.nio.file.Path

/** The notes an agent keeps in the JSON file [memoryPath], by title; a missing file holds none. */
class MemoryTools(private val memoryPath: Path) {
  data class Note(val content: String, val persistent: Boolean = false, val agentName: String? = null)

  private fun read(): MutableMap<String, Note> =
    if (Files.isRegularFile(memoryPath)) {
      /**
       * Gson answers null for an empty file, so that case also yields an empty map.
       */
      Gson().fromJson<MutableMap<String, Note>>(Files.readString(memoryPath), object : TypeToken<MutableMap<String, Note>>() {}.type) ?: mutableMapOf()
    } else mutableMapOf()

  /** The note stored under [key], or null. */
  fun recall(key: String): Note? = read()[key]

  /** Stores [content] under [title], replacing an earlier note of that title. */
  fun noteDown(title: String, content: String, persistent: Boolean = false, agentName: String? = null) {
    // The whole map is read, changed and rewritten, so every note of another title is kept.
    val notes = read()
    notes[title] = Note(content, persistent, agentName)
    // The folder may not exist before the first note is written. Taking the absolute path first
    // gives even a bare file name a non-null parent.
    Files.createDirectories(memoryPath.toAbsolutePath().parent)
    Files.writeString(memoryPath, Gson().toJson(notes))
  }
}
