/*
 * Turns references stored in a user query back into query-box references. File icons are resolved
 * through a pluggable suspend resolver.
 */
package com.google.studiobot.controller

import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.querybox.FileQueryReference
import com.google.studiobot.ui.querybox.PlainQueryReference
import com.google.studiobot.ui.querybox.QueryReference

/** Finds the icon of a file a query refers to. */
fun interface IdeReferenceIconResolver {
  suspend fun iconFor(fileName: String): KnownIcon?
}

/** The query box's reference for a reference kept in a query; a file reference gets its icon from [iconResolver]. */
suspend fun UserQueryStep.UserQueryPayload.Reference.toQueryReference(iconResolver: IdeReferenceIconResolver?): QueryReference? =
  when (category) {
    // The file's name is detailedName, or if that is empty, promptString without a leading "File:
    // ". The icon is looked up by shortName and is null without a resolver.
    UserQueryStep.UserQueryPayload.ReferenceCategory.FILE ->
      FileQueryReference(detailedName.ifEmpty { promptString.removePrefix("File: ") }, iconResolver?.iconFor(shortName))
    else -> PlainQueryReference(promptString, shortName, detailedName)
  }
