package com.google.studiobot.agentsdk.conversations.planning

import com.google.aiplugin.agents.planning.editor.MarkdownArtifactFileExtension

/** The artifacts that agents write under fixed file names, with the titles they show under; none is fixed yet. */
enum class Artifact(val fileName: String, val title: String);

/** The title of the artifact file [fileName]: "implementation_plan.artifact.md" reads "Implementation plan". */
fun convertArtifactToTitle(fileName: String): String =
  fileName.removeSuffix(MarkdownArtifactFileExtension.dotExtension).replace('_', ' ').replace('-', ' ').trim().replaceFirstChar { it.uppercase() }
