/*
 * Holds the compound suffix that marks markdown artifact files written by agents.
 */
package com.google.aiplugin.agents.planning.editor

/** The file name ending of the markdown documents (artifacts) that agents write for the user. */
object MarkdownArtifactFileExtension {
  const val dotExtension = ".artifact.md"
}
