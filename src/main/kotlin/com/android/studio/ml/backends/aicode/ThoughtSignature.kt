/*
 * Converts thought signatures between the protobuf bytes the backend uses and base64 strings, with
 * a fixed bypass value for calls the model did not sign.
 */
package com.android.studio.ml.backends.aicode

import com.google.protobuf.ByteString
import java.util.Base64

/** The model's thought signatures: bytes on the wire, base64 text in the chat's messages. */
object ThoughtSignature {
  /** Sent with a function call that the model did not sign, so the backend accepts it. */
  private val BYPASS: ByteString = ByteString.copyFromUtf8("bypass")

  /**
   * Empty bytes mean no signature and give null.
   */
  fun fromProto(signature: ByteString): String? = if (signature.isEmpty) null else Base64.getEncoder().encodeToString(signature.toByteArray())

  /**
   * With isBypass set, the given string is ignored.
   */
  fun toProto(signature: String, isBypass: Boolean): ByteString =
    if (isBypass) BYPASS else ByteString.copyFrom(Base64.getDecoder().decode(signature))

  /**
   * Never returns null, though the type allows it.
   */
  fun defaultSignature(): ByteString? = BYPASS
}

/** The roles of [Content] as the backend names them. */
enum class Role {
  User,
  Model;

  /**
   * Gives user and model.
   */
  override fun toString(): String = name.lowercase()
}
