package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode

/** Events related to the recent chats list. */
sealed interface RecentChatsEvent {
  /** The response mode of the current chat or new chat. */
  val responseMode: ResponseMode

  /** Create a new chat session. */
  data class NewChat(
    override val responseMode: ResponseMode,
    val closedSession: ChatSession
  ) : RecentChatsEvent

  /** Selects a recent chat session. */
  data class SelectChat(
    override val responseMode: ResponseMode,
    val openedSession: ChatSession,
    val closedSession: ChatSession
  ) : RecentChatsEvent

  /** Deletes a recent chat session. */
  data class DeleteChat(
    override val responseMode: ResponseMode,
    val deletedSession: ChatSession
  ) : RecentChatsEvent

  /** A recent chat session. */
  data class ChatSession(val id: String, val lastModifiedMillis: Long)
}
