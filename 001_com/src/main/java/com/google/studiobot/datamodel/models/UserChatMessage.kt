/*
 * A serializable ChatMessage carrying text plus a list of images, with each Blob encoded through
 * BlobSerializer.
 */
package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import kotlinx.serialization.Serializable

@Serializable
data class UserChatMessage(
  override val text: String,
  val images: List<@Serializable(BlobSerializer::class) Blob>,
) : ChatMessage()
