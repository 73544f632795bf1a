// Stand-in for the Android IDE's usage-statistics messages (com.google.wireless.android.sdk.stats,
// protobuf messages there): messages with named fields and builders, printed as {name=value, ...}.
package com.google.wireless.android.sdk.stats

/** A built message: its fields in the order they were set. */
abstract class StandinMessage(val fields: Map<String, Any?>) {
  override fun toString(): String = fields.entries.joinToString(", ", "{", "}") { "${it.key}=${it.value}" }
}

/** A message's builder; a builder given as a field's value is built then, as protobuf's setters do. */
abstract class StandinBuilder<B : StandinBuilder<B, M>, M : StandinMessage>(private val make: (Map<String, Any?>) -> M) {
  private val fields = linkedMapOf<String, Any?>()

  @Suppress("UNCHECKED_CAST")
  protected fun set(name: String, value: Any?): B {
    fields[name] = if (value is StandinBuilder<*, *>) value.build() else value
    return this as B
  }

  fun build(): M = make(LinkedHashMap(fields))
}

/** One usage event: its kind, and the message of that kind. */
class AndroidStudioEvent private constructor(fields: Map<String, Any?>) : StandinMessage(fields) {
  /**
   * Reading kind before setKind throws here, since null can't be cast to EventKind, while a
   * protobuf getter gives the field's default value.
   */
  val kind: EventKind get() = fields["kind"] as EventKind

  /** A kind per family of the plug-in's events. */
  enum class EventKind {
    SML_COMPLETIONS_EVENT,
    SML_TRANSFORM_EVENT,
    SML_CHATBOT_EVENT,
    SML_TOOL_CALL_ROLLBACK_EVENT,
    SML_CONFIGURATION_EVENT,
    SML_AI_EXCLUDE_EVENT,
    SML_GEOLOCATION_EVENT,
    SML_UNIT_TEST_GENERATION_EVENT,
    SML_PROMPT_LIBRARY_EVENT,
    SML_MODEL_PROVIDER_EVENT,
    SML_LOCAL_INFERENCE_ENGINE_EVENT,
    SML_ADVERTISER_EVENT,
    SML_ADVERTISER_NOTIFICATION_EVENT,
    SML_SERVER_PUSH_NOTIFICATION_EVENT,
    SML_USER_TIER_UPGRADE_EVENT,
    SML_NEXT_EDIT_PREDICTION_EVENT,
    SML_CHANGE_REVIEW_EVENT,
    SML_RAG_EVENT,
    SML_SKILLS_EVENT,
    SML_AGENT_TELEMETRY_EVENT,
    SML_ONBOARDING_EVENT,
    RENDER_TOOL_EVENT,
    IMPORT_PROJECT_EVENT,
  }

  class Builder internal constructor() : StandinBuilder<Builder, AndroidStudioEvent>(::AndroidStudioEvent) {
    fun setKind(kind: EventKind) = set("kind", kind)

    fun setSmlChatBotEvent(event: SmlChatBotEvent) = set("smlChatBotEvent", event)

    fun setRenderToolEvent(event: RenderToolEvent.Builder) = set("renderToolEvent", event)

    fun setImportProjectEvent(event: ImportProjectEvent.Builder) = set("importProjectEvent", event)

    fun setRenderDiffViewerEvent(event: RenderDiffViewerEvent) = set("renderDiffViewerEvent", event)

    /** The plug-in's own event, whole, where the real message has a message of its kind. */
    fun setPluginEvent(event: Any) = set("event", event)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
