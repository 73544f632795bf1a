// Stand-in for the Android IDE's chat usage message (com.google.wireless.android.sdk.stats.SmlChatBotEvent):
// the session-manager and recent-chats messages inside it share its builder, which has each field the plug-in sets.
package com.google.wireless.android.sdk.stats

/**
 * Every newBuilder, nested or not, returns the same Builder of SmlChatBotEvent, so any setter can
 * go on any of these messages, where generated protobuf gives each nested message its own class
 * and builder.
 */
class SmlChatBotEvent private constructor(fields: Map<String, Any?>) : StandinMessage(fields) {
  enum class ChatMode { CHAT, AGENT }

  class Builder internal constructor() : StandinBuilder<Builder, SmlChatBotEvent>(::SmlChatBotEvent) {
    fun setSessionManagerEvent(value: SmlChatBotEvent) = set("sessionManagerEvent", value)

    fun setRecentChatsEvent(value: SmlChatBotEvent) = set("recentChatsEvent", value)

    fun setListChats(value: SmlChatBotEvent) = set("listChats", value)

    fun setLoadChat(value: SmlChatBotEvent) = set("loadChat", value)

    fun setNewChat(value: SmlChatBotEvent) = set("newChat", value)

    fun setDeleteChat(value: Builder) = set("deleteChat", value)

    fun setSelectChat(value: SmlChatBotEvent) = set("selectChat", value)

    fun setChatMode(mode: ChatMode) = set("chatMode", mode)

    fun setLatencyMillis(millis: Int) = set("latencyMillis", millis)

    fun setCount(count: Int) = set("count", count)

    fun setId(id: String) = set("id", id)

    fun setLastModifiedMillis(millis: Long) = set("lastModifiedMillis", millis)

    fun setClosedSession(session: SmlChatBotEvent) = set("closedSession", session)

    fun setDeletedSession(session: SmlChatBotEvent) = set("deletedSession", session)

    fun setSelectedSession(session: SmlChatBotEvent) = set("selectedSession", session)
  }

  object ChatSession { @JvmStatic fun newBuilder() = Builder() }

  object SessionManagerEvent {
    @JvmStatic fun newBuilder() = Builder()

    object ListChats { @JvmStatic fun newBuilder() = Builder() }

    object LoadChat { @JvmStatic fun newBuilder() = Builder() }
  }

  object RecentChatsEvent {
    @JvmStatic fun newBuilder() = Builder()

    object NewChat { @JvmStatic fun newBuilder() = Builder() }

    object DeleteChat { @JvmStatic fun newBuilder() = Builder() }

    object SelectChat { @JvmStatic fun newBuilder() = Builder() }
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
