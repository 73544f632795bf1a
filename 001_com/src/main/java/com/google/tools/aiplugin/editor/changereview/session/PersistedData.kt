/*
 * Turns a review session snapshot into a JSON tree or pretty-printed text and reads it back,
 * building each field by hand. The companion hands the work to a private PersistedDataSerializer.
 * That serializer walks the session fields and passes nested values to one private object per
 * type: file changes, diffs, review data, themes, suggestions, comment threads, anchors, drafts
 * and commits. All of these share the JsonSerializer base and its lenient readers. Writing leaves
 * out keys for absent optional values, and sets and maps are written in sorted order. Reading
 * drops nested items that lack a required field, fills defaults for missing optional ones, and
 * maps older shapes and transient states to current ones.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.diff.DiffChunk
import com.android.tools.diff.DiffLine
import com.android.tools.diff.LineSeparator
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAction
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAuthor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThread
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentThreadStatus
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.DraftComment
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ReviewComment
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.CodeLocation
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.SuggestionElement
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.Theme
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.ThemeSnippetCodeElement
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.ThemeSnippetElement
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData.ThemeSnippetTextElement
import com.google.tools.aiplugin.editor.changereview.model.CommitDetails
import com.google.tools.aiplugin.editor.changereview.model.Importance
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths
import kotlin.enums.enumEntries
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Represents all the data that is persisted for a review session.
 * This includes the file changes reviewed, the AI's analysis, the state of each
 * suggestion, the progress of the generation, and user comments.
 *
 * This class provides methods to serialize itself to a JSON structure and deserialize from it.
 *
 * @property fileChanges The list of file changes that were reviewed.
 * @property changeReviewData The AI-generated data for the change review, if available.
 * @property suggestionFixStates A mapping of suggestion IDs to their fix state.
 * @property generationProgress The progress of the AI analysis generation.
 * @property inProgressThemes The set of themes that are currently in progress.
 * @property reviewedItemIds A set of IDs of items that the user has reviewed.
 * @property editedFixPrompts A mapping of suggestion IDs to user-edited fix prompts.
 * @property commentThreads A list of all comment threads in the session.
 * @property draftComments A list of all draft comments.
 * @property sessionId An identifier for the review session.
 * @property entryPoint The entry point that started the review.
 * @property reviewConversationId The conversation id used for review requests.
 * @property sourceConversationId The source conversation id this review session belongs to.
 * @property commits The list of commits included in the review session.
 */
data class PersistedData(
  val fileChanges: List<FileChange>,
  val changeReviewData: ChangeReviewData? = null,
  val suggestionFixStates: Map<String, FixState> = emptyMap(),
  val generationProgress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED,
  val inProgressThemes: Set<String> = emptySet(),
  val reviewedItemIds: Set<String> = emptySet(),
  val editedFixPrompts: Map<String, String> = emptyMap(),
  val commentThreads: List<CommentThread> = emptyList(),
  val draftComments: List<DraftComment> = emptyList(),
  val sessionId: String? = null,
  val entryPoint: ChangeReviewEvent.EntryPoint? = null,
  val reviewConversationId: String? = null,
  val sourceConversationId: String? = null,
  val commits: List<CommitDetails> = emptyList(),
  val modelId: ModelId? = null,
) {
  companion object {
    /**
     * Used only to produce the string form. Parsing in extractReviewConversationId goes through
     * the default Json instance, so this formatting has no effect on reading.
     */
    private val prettyJson = Json {
      prettyPrint = true
      // Use 2 spaces for indentation
      prettyPrintIndent = "  "
    }

    /**
     * Converts a [PersistedData] object to its JSON representation.
     *
     * @param data The [PersistedData] object to convert.
     * @return A [JsonElement] representing the object.
     */
    fun toJson(data: PersistedData): JsonElement = PersistedDataSerializer.toJson(data)

    /**
     * Serializes a [PersistedData] object to a pretty-printed JSON string.
     *
     * @param data The [PersistedData] object to serialize.
     * @return A pretty-printed JSON string representation.
     */
    fun encodeToString(data: PersistedData): String {
      // Goes through the JSON tree, so the text always carries exactly the keys that toJson emits.
      return encodeToString(toJson(data))
    }

    /**
     * Serializes a [JsonElement] to a pretty-printed JSON string.
     */
    internal fun encodeToString(json: JsonElement): String {
      // Appends a newline so the saved text always ends with a line break after the closing brace.
      return prettyJson.encodeToString(json) + "\n"
    }

    /**
     * Deserializes a [PersistedData] object from a [JsonElement].
     *
     * @param json The [JsonElement] to deserialize.
     * @return The [PersistedData] object, or null if the JSON is not an object.
     */
    fun fromJson(json: JsonElement): PersistedData? = PersistedDataSerializer.fromJson(json)

    /**
     * Extracts just [PersistedData.reviewConversationId] from a saved session JSON document
     * without deserializing the whole session.
     */
    fun extractReviewConversationId(jsonText: String): String? {
      // Only a top-level object can carry the id, so an array or primitive document yields null.
      // Malformed text is not caught here and raises the parser's exception.
      val element = Json.parseToJsonElement(jsonText) as? JsonObject ?: return null
      // A missing key, or a nested object or array under it, yields null.
      val primitive = element["reviewConversationId"] as? JsonPrimitive ?: return null
      // A number or a JSON null under the key is rejected by the isString check. For example,
      // "reviewConversationId": 42 returns null, not "42".
      return if (primitive.isString) primitive.content else null
    }
  }

  /**
   * Base for every per-type serializer. fromJson returns null instead of throwing when the input
   * has the wrong shape or lacks a required field, and callers use mapNotNull so that one bad item
   * drops only itself.
   */
  private sealed class JsonSerializer<T> {
    abstract fun toJson(data: T): JsonElement
    abstract fun fromJson(json: JsonElement): T?

    protected val JsonElement.jsonArrayOrNull: JsonArray? get() = this as? JsonArray
    protected val JsonElement.jsonObjectOrNull: JsonObject? get() = this as? JsonObject
    /**
     * Accepts only quoted strings. A number, boolean or JSON null gives null, because JsonNull is
     * a primitive whose isString is false.
     */
    protected val JsonElement.stringOrNull: String? get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Reads the raw content, so both 5 and "5" parse to 5. The content "3.0", a value beyond the
     * Int range, and the JSON null literal (content "null") all give null.
     */
    protected val JsonElement.intOrNull: Int? get() = (this as? JsonPrimitive)?.content?.toIntOrNull()
    protected val JsonElement.longOrNull: Long? get() = (this as? JsonPrimitive)?.content?.toLongOrNull()
    /**
     * toBooleanStrictOrNull accepts only the exact lowercase text "true" or "false". "True" or 1
     * gives null.
     */
    protected val JsonElement.booleanOrNull: Boolean? get() = (this as? JsonPrimitive)?.content?.toBooleanStrictOrNull()

    /**
     * Inline and reified so that enumEntries can list the constants of E at each call site.
     */
    protected inline fun <reified E : Enum<E>> JsonElement.toEnumOrNull(): E? {
      val name = stringOrNull ?: return null
      // The match is exact and case-sensitive on the constant name. An unknown or renamed name
      // gives null, so callers fall back to their own default or reject the item.
      return enumEntries<E>().find { it.name == name }
    }
  }

  private object CommentThreadSerializer : JsonSerializer<CommentThread>() {
    /**
     * Writes every field. Anchors and comments are nested through their own serializers, and
     * status is stored by enum name.
     */
    override fun toJson(data: CommentThread): JsonElement = buildJsonObject {
      put("id", data.id)
      put("targetId", data.targetId)
      put("anchors", JsonArray(data.anchors.map { CommentAnchorSerializer.toJson(it) }))
      put("comments", JsonArray(data.comments.map { ReviewCommentSerializer.toJson(it) }))
      put("status", data.status.name)
      put("createdAt", data.createdAt)
    }

    /**
     * The id, targetId and createdAt fields are required, so a thread lacking any of them is
     * dropped. Anchors and comments never reject the thread; unusable entries in them are simply
     * skipped.
     */
    override fun fromJson(json: JsonElement): CommentThread? {
      val obj = json.jsonObjectOrNull ?: return null
      // Backward compatibility: older format only had `selectedTextSnippet` (a single
      // quoted snippet). If anchors are missing, synthesize one from it.
      val anchors = obj["anchors"]?.jsonArrayOrNull?.mapNotNull { CommentAnchorSerializer.fromJson(it) }
        ?: (obj["selectedTextSnippet"]?.stringOrNull?.let {
          // The snippet fallback is used only when "anchors" is absent or is not an array. A
          // present anchors array, even an empty one, wins over the snippet.
          listOf(CommentAnchor(CommentAnchor.TargetType.OVERVIEW_BLOCK, quotedSnippet = it))
        }) ?: emptyList()
      // A missing status, or one whose name is not a CommentThreadStatus constant, also reads back
      // as OPEN.
      return CommentThread(
        id = obj["id"]?.stringOrNull ?: return null,
        targetId = obj["targetId"]?.stringOrNull ?: return null,
        anchors = anchors,
        comments = obj["comments"]?.jsonArrayOrNull?.mapNotNull { ReviewCommentSerializer.fromJson(it) } ?: emptyList(),
        // A thread saved while it waited for the agent's answer is read back as open: no answer comes after a reload.
        status = obj["status"]?.toEnumOrNull<CommentThreadStatus>()?.takeIf { it != CommentThreadStatus.PENDING_AGENT_RESPONSE } ?: CommentThreadStatus.OPEN,
        createdAt = obj["createdAt"]?.longOrNull ?: return null
      )
    }
  }

  private object CommentAnchorSerializer : JsonSerializer<CommentAnchor>() {
    /**
     * Optional parts are written only when present, so an anchor with only a snippet becomes
     * {"targetType", "quotedSnippet"}.
     */
    override fun toJson(data: CommentAnchor): JsonElement = buildJsonObject {
      put("targetType", data.targetType.name)
      data.filePath?.let { put("filePath", it) }
      data.diffSide?.let { put("diffSide", it.name) }
      data.lineRange?.let {
        // Each range is stored as its inclusive ends. For example, 3..7 is written as startLine 3
        // and endLine 7 and read back as IntRange(3, 7). An empty range such as 5..4 is written
        // and restored as the same empty range.
        put("startLine", it.first)
        put("endLine", it.last)
      }
      data.charRange?.let {
        // Same inclusive-ends scheme as the line range, under separate keys.
        put("startChar", it.first)
        put("endChar", it.last)
      }
      data.quotedSnippet?.let { put("quotedSnippet", it) }
    }

    override fun fromJson(json: JsonElement): CommentAnchor? {
      val obj = json.jsonObjectOrNull ?: return null
      val startLine = obj["startLine"]?.intOrNull
      val endLine = obj["endLine"]?.intOrNull
      // Both ends must be readable. A lone startLine, or an endLine stored as text like "x",
      // leaves lineRange null instead of rejecting the anchor.
      val lineRange = if (startLine != null && endLine != null) IntRange(startLine, endLine) else null
      val startChar = obj["startChar"]?.intOrNull
      val endChar = obj["endChar"]?.intOrNull
      val charRange = if (startChar != null && endChar != null) IntRange(startChar, endChar) else null
      // An anchor is rejected only when it is not an object. A missing or unknown targetType
      // becomes OVERVIEW_BLOCK, and an unknown diffSide name becomes null.
      return CommentAnchor(
        targetType = obj["targetType"]?.toEnumOrNull<CommentAnchor.TargetType>() ?: CommentAnchor.TargetType.OVERVIEW_BLOCK,
        filePath = obj["filePath"]?.stringOrNull,
        diffSide = obj["diffSide"]?.toEnumOrNull(),
        lineRange = lineRange,
        charRange = charRange,
        quotedSnippet = obj["quotedSnippet"]?.stringOrNull
      )
    }
  }

  private object ReviewCommentSerializer : JsonSerializer<ReviewComment>() {
    /**
     * Author and action are stored by enum name. createdAt is written as a JSON number.
     */
    override fun toJson(data: ReviewComment): JsonElement = buildJsonObject {
      put("id", data.id)
      put("author", data.author.name)
      put("text", data.text)
      put("createdAt", data.createdAt)
      put("actionTaken", data.actionTaken.name)
    }

    override fun fromJson(json: JsonElement): ReviewComment? {
      val obj = json.jsonObjectOrNull ?: return null
      // The text, id and createdAt fields are required. A missing or unknown author reads as USER,
      // and a missing or unknown actionTaken reads as NONE.
      return ReviewComment(
        author = obj["author"]?.toEnumOrNull() ?: CommentAuthor.USER,
        text = obj["text"]?.stringOrNull ?: return null,
        id = obj["id"]?.stringOrNull ?: return null,
        createdAt = obj["createdAt"]?.longOrNull ?: return null,
        actionTaken = obj["actionTaken"]?.toEnumOrNull() ?: CommentAction.NONE
      )
    }
  }

  private object DraftCommentSerializer : JsonSerializer<DraftComment>() {
    override fun toJson(data: DraftComment): JsonElement = buildJsonObject {
      put("id", data.id)
      put("targetId", data.targetId)
      put("text", data.text)
      put("anchors", JsonArray(data.anchors.map { CommentAnchorSerializer.toJson(it) }))
      // The thread link is written only for a draft that already has one.
      data.existingThreadId?.let { put("existingThreadId", it) }
    }

    override fun fromJson(json: JsonElement): DraftComment? {
      val obj = json.jsonObjectOrNull ?: return null
      // The id, targetId and text fields are required; existingThreadId is optional.
      return DraftComment(
        id = obj["id"]?.stringOrNull ?: return null,
        targetId = obj["targetId"]?.stringOrNull ?: return null,
        text = obj["text"]?.stringOrNull ?: return null,
        anchors = if (obj.containsKey("anchors")) {
          // An absent "anchors" key gives an empty list. A key that is present but is not an
          // array, for example "anchors": null, drops the whole draft.
          obj["anchors"]?.jsonArrayOrNull?.mapNotNull { CommentAnchorSerializer.fromJson(it) } ?: return null
        } else {
          emptyList()
        },
        existingThreadId = obj["existingThreadId"]?.stringOrNull
      )
    }
  }

  private object DiffChunkSerializer : JsonSerializer<DiffChunk>() {
    override fun toJson(data: DiffChunk): JsonElement = buildJsonObject {
      put("oldStart", data.oldStart)
      put("oldLength", data.oldLength)
      put("newStart", data.newStart)
      put("newLength", data.newLength)
      // Stores the four header counts and the lines. The lines are nested through
      // DiffLineSerializer.
      put("lines", JsonArray(data.lines.map { DiffLineSerializer.toJson(it) }))
    }

    override fun fromJson(json: JsonElement): DiffChunk? {
      val obj = json.jsonObjectOrNull ?: return null
      val oldStart = obj["oldStart"]?.intOrNull ?: return null
      val oldLength = obj["oldLength"]?.intOrNull ?: return null
      val newStart = obj["newStart"]?.intOrNull ?: return null
      val newLength = obj["newLength"]?.intOrNull ?: return null
      // All four counts and the lines array are required. Unreadable lines are skipped one by one,
      // so the rebuilt chunk can hold fewer lines than its stated lengths.
      val lines = obj["lines"]?.jsonArrayOrNull?.mapNotNull { DiffLineSerializer.fromJson(it) } ?: return null
      // runCatching keeps any exception thrown by DiffChunk's constructor from escaping the load,
      // so only this chunk is lost.
      return runCatching {
        // A start line of 0 is mapped to 1; a chunk that fails to construct yields null.
        DiffChunk(
          oldStart = if (oldStart == 0) 1 else oldStart,
          oldLength = oldLength,
          newStart = if (newStart == 0) 1 else newStart,
          newLength = newLength,
          lines = lines
        )
      }.getOrNull()
    }
  }

  private object DiffInfoSerializer : JsonSerializer<DiffInfo>() {
    override fun toJson(data: DiffInfo): JsonElement = buildJsonObject {
      // Every DiffInfo field is optional and is written only when non-null.
      data.diffString?.let { put("diffString", it) }
      data.plus?.let { put("plus", it) }
      data.minus?.let { put("minus", it) }
      data.before?.let { put("before", it) }
      data.after?.let { put("after", it) }
    }

    override fun fromJson(json: JsonElement): DiffInfo? {
      val obj = json.jsonObjectOrNull ?: return null
      // Any object, even {}, gives a DiffInfo. Keys that are missing or of the wrong type become
      // null fields.
      return DiffInfo(
        diffString = obj["diffString"]?.stringOrNull,
        plus = obj["plus"]?.intOrNull,
        minus = obj["minus"]?.intOrNull,
        before = obj["before"]?.stringOrNull,
        after = obj["after"]?.stringOrNull
      )
    }
  }

  private object FileChangeSerializer : JsonSerializer<FileChange>() {
    override fun toJson(data: FileChange): JsonElement = buildJsonObject {
      put("trajectoryId", data.trajectoryId)
      put("pathString", data.path.toString())
      // Only whether a VirtualFile was present is stored, not the file itself.
      put("hasVirtualFile", data.virtualFile != null)
      put("diffInfo", DiffInfoSerializer.toJson(data.diffInfo))
      put("isNewFile", data.isNewFile)
      put("isDeletion", data.isDeletion)
    }

    override fun fromJson(json: JsonElement): FileChange? {
      val obj = json.jsonObjectOrNull ?: return null
      val pathString = obj["pathString"]?.stringOrNull ?: return null
      // Paths.get can reject a string that is not a valid path. That exception is caught here and
      // the file change is dropped.
      val path = runCatching { Paths.get(pathString) }.getOrNull() ?: return null
      val hasVirtualFile = obj["hasVirtualFile"]?.booleanOrNull ?: false
      // The VirtualFile is looked up again from the stored path string. If nothing is found at
      // that path on reload, the field becomes null even though hasVirtualFile was true.
      val virtualFile: VirtualFile? = if (hasVirtualFile) LocalFileSystem.getInstance().findFileByPath(pathString) else null

      // The trajectoryId, diffInfo, isNewFile and isDeletion fields are required. A diffInfo that
      // is not an object drops the whole file change.
      return FileChange(
        trajectoryId = obj["trajectoryId"]?.stringOrNull ?: return null,
        path = path,
        virtualFile = virtualFile,
        diffInfo = obj["diffInfo"]?.let { DiffInfoSerializer.fromJson(it) } ?: return null,
        isNewFile = obj["isNewFile"]?.booleanOrNull ?: return null,
        isDeletion = obj["isDeletion"]?.booleanOrNull ?: return null
      )
    }
  }

  private object DiffLineSerializer : JsonSerializer<DiffLine>() {
    override fun toJson(data: DiffLine): JsonElement = buildJsonObject {
      put("type", data.type.name)
      put("text", data.text)
      put("separator", data.separator.name)
    }

    override fun fromJson(json: JsonElement): DiffLine? {
      val obj = json.jsonObjectOrNull ?: return null
      // The type and text fields are required. A missing or unknown separator name becomes LF.
      return DiffLine(
        type = obj["type"]?.toEnumOrNull() ?: return null,
        text = obj["text"]?.stringOrNull ?: return null,
        separator = obj["separator"]?.toEnumOrNull() ?: LineSeparator.LF
      )
    }
  }

  private object ChangeReviewDataSerializer : JsonSerializer<ChangeReviewData>() {
    override fun toJson(data: ChangeReviewData): JsonElement = buildJsonObject {
      // The summary is always written as an object. Older files may hold a plain string instead,
      // which fromJson still accepts.
      data.summary?.let {
        put("summary", buildJsonObject {
          put("description", it.description)
          put("suggestions", JsonArray(it.suggestions.map { suggestion -> SuggestionSerializer.toJson(suggestion) }))
        })
      }
      put("themes", JsonArray(data.themes.map { ThemeSerializer.toJson(it) }))
      put("mode", data.mode.name)
      // The analysis and modelDisplayName fields are written only when non-null.
      data.analysis?.let { put("analysis", it) }
      data.modelDisplayName?.let { put("modelDisplayName", it) }
    }

    override fun fromJson(json: JsonElement): ChangeReviewData? {
      val obj = json.jsonObjectOrNull ?: return null
      var summary: ChangeReviewData.Summary? = null
      // A summary that is neither a string nor an object, such as a number or an array, leaves
      // summary null without rejecting the data.
      obj["summary"]?.let { summaryEl ->
        when {
          summaryEl is JsonPrimitive && summaryEl.isString -> {
            // Backward compatibility: summary was previously a plain string.
            summary = ChangeReviewData.Summary(description = summaryEl.content)
          }
          summaryEl is JsonObject -> {
            summary = ChangeReviewData.Summary(
              description = summaryEl["description"]?.stringOrNull ?: "",
              suggestions = summaryEl["suggestions"]?.jsonArrayOrNull?.mapNotNull { SuggestionSerializer.fromJson(it) } ?: emptyList()
            )
          }
        }
      }
      // Themes are the only required field. Without a themes array the whole review data reads as
      // null, and PersistedData then loads with changeReviewData null.
      val themesJson = obj["themes"]?.jsonArrayOrNull ?: return null
      // A known mode name is used as is. The legacy name CHECK_CHANGES becomes REVIEW_CHANGES, and
      // any other missing or unknown value becomes GUIDED_WALKTHROUGH.
      val mode = obj["mode"]?.toEnumOrNull<ChangeReviewAgentMode>()
        ?: if (obj["mode"]?.stringOrNull == "CHECK_CHANGES") ChangeReviewAgentMode.REVIEW_CHANGES else ChangeReviewAgentMode.GUIDED_WALKTHROUGH
      return ChangeReviewData(
        analysis = obj["analysis"]?.stringOrNull,
        summary = summary,
        themes = themesJson.mapNotNull { ThemeSerializer.fromJson(it) },
        mode = mode,
        modelDisplayName = obj["modelDisplayName"]?.stringOrNull,
      )
    }
  }

  private object ThemeSerializer : JsonSerializer<Theme>() {
    override fun toJson(data: Theme): JsonElement = buildJsonObject {
      put("id", data.id)
      put("title", data.title)
      put("snippetElements", JsonArray(data.snippetElements.map { ThemeSnippetElementSerializer.toJson(it) }))
      put("importance", data.importance.name)
    }

    override fun fromJson(json: JsonElement): Theme? {
      val obj = json.jsonObjectOrNull ?: return null
      // A missing or unknown importance reads as MODERATE.
      val importance = obj["importance"]?.toEnumOrNull<Importance>() ?: Importance.MODERATE
      // The id, title and snippetElements fields are required. Snippet elements that cannot be
      // read are skipped individually, so a theme can load with fewer elements than were saved.
      return Theme(
        id = obj["id"]?.stringOrNull ?: return null,
        title = obj["title"]?.stringOrNull ?: return null,
        snippetElements = obj["snippetElements"]?.jsonArrayOrNull?.mapNotNull { ThemeSnippetElementSerializer.fromJson(it) } ?: return null,
        importance = importance
      )
    }
  }

  private object ThemeSnippetElementSerializer : JsonSerializer<ThemeSnippetElement>() {
    /**
     * The "type" field tags which subclass was written, and fromJson branches on it to choose
     * which fields to read.
     */
    override fun toJson(data: ThemeSnippetElement): JsonElement = when (data) {
      is ThemeSnippetTextElement -> buildJsonObject {
        put("type", "text")
        put("id", data.id)
        put("text", data.text)
      }

      is ThemeSnippetCodeElement -> buildJsonObject {
        put("type", "code")
        put("id", data.id)
        put("chunk", DiffChunkSerializer.toJson(data.chunk))
        put("path", data.path)
        put("importance", data.importance.name)
      }
    }

    override fun fromJson(json: JsonElement): ThemeSnippetElement? {
      val obj = json.jsonObjectOrNull ?: return null
      // Both element kinds need a type and an id.
      val type = obj["type"]?.stringOrNull ?: return null
      val id = obj["id"]?.stringOrNull ?: return null
      // The code kind also needs a readable chunk and a path, while importance falls back to
      // MODERATE. An unknown type such as "image" returns null, so that element is dropped from
      // its theme.
      return when (type) {
        "text" -> ThemeSnippetTextElement(
          id = id,
          text = obj["text"]?.stringOrNull ?: return null
        )

        "code" -> ThemeSnippetCodeElement(
          id = id,
          chunk = obj["chunk"]?.let { DiffChunkSerializer.fromJson(it) } ?: return null,
          path = obj["path"]?.stringOrNull ?: return null,
          importance = obj["importance"]?.toEnumOrNull<Importance>() ?: Importance.MODERATE
        )

        else -> null
      }
    }
  }

  private object CodeLocationSerializer : JsonSerializer<CodeLocation>() {
    override fun toJson(data: CodeLocation): JsonElement = buildJsonObject {
      // filePath is always written. Each line bound is written only when non-null.
      put("filePath", data.filePath)
      data.startLine?.let { put("startLine", it) }
      data.endLine?.let { put("endLine", it) }
    }

    override fun fromJson(json: JsonElement): CodeLocation? {
      val obj = json.jsonObjectOrNull ?: return null
      // Unlike anchors, each line bound is read on its own, so startLine 10 without an endLine
      // gives CodeLocation(path, 10, null).
      return CodeLocation(
        filePath = obj["filePath"]?.stringOrNull ?: return null,
        startLine = obj["startLine"]?.intOrNull,
        endLine = obj["endLine"]?.intOrNull
      )
    }
  }

  private object SuggestionSerializer : JsonSerializer<SuggestionElement>() {
    override fun toJson(data: SuggestionElement): JsonElement = buildJsonObject {
      put("id", data.id)
      put("summary", data.summary)
      put("fixPrompt", data.fixPrompt)
      put("description", data.description)
      put("importance", data.importance.name)
      // An empty locations list is omitted, and reading a missing key gives an empty list, so both
      // forms load back the same.
      if (data.locations.isNotEmpty()) {
        put("locations", JsonArray(data.locations.map { CodeLocationSerializer.toJson(it) }))
      }
    }

    override fun fromJson(json: JsonElement): SuggestionElement? {
      val obj = json.jsonObjectOrNull ?: return null
      val importance = obj["importance"]?.toEnumOrNull<Importance>() ?: Importance.MODERATE
      // The id, summary, fixPrompt and description fields are required. importance falls back to
      // MODERATE, and unreadable locations are skipped.
      return SuggestionElement(
        id = obj["id"]?.stringOrNull ?: return null,
        summary = obj["summary"]?.stringOrNull ?: return null,
        fixPrompt = obj["fixPrompt"]?.stringOrNull ?: return null,
        description = obj["description"]?.stringOrNull ?: return null,
        importance = importance,
        locations = obj["locations"]?.jsonArrayOrNull?.mapNotNull { CodeLocationSerializer.fromJson(it) } ?: emptyList()
      )
    }
  }

  private object CommitDetailsSerializer : JsonSerializer<CommitDetails>() {
    override fun toJson(data: CommitDetails): JsonElement = buildJsonObject {
      put("hash", data.hash)
      put("subject", data.subject)
      put("message", data.message)
      put("authorName", data.authorName)
      // authorEmail is the only optional commit field on write.
      data.authorEmail?.let { put("authorEmail", it) }
      put("authorTimeMillis", data.authorTimeMillis)
    }

    override fun fromJson(json: JsonElement): CommitDetails? {
      val obj = json.jsonObjectOrNull ?: return null
      // The hash, subject, message and authorName fields are required. authorEmail may be absent,
      // and a missing or unreadable authorTimeMillis becomes 0.
      return CommitDetails(
        hash = obj["hash"]?.stringOrNull ?: return null,
        subject = obj["subject"]?.stringOrNull ?: return null,
        message = obj["message"]?.stringOrNull ?: return null,
        authorName = obj["authorName"]?.stringOrNull ?: return null,
        authorEmail = obj["authorEmail"]?.stringOrNull,
        authorTimeMillis = obj["authorTimeMillis"]?.longOrNull ?: 0L
      )
    }
  }

  private object PersistedDataSerializer : JsonSerializer<PersistedData>() {
    override fun toJson(data: PersistedData): JsonElement = buildJsonObject {
      put("fileChanges", JsonArray(data.fileChanges.map { FileChangeSerializer.toJson(it) }))
      data.changeReviewData?.let { put("changeReviewData", ChangeReviewDataSerializer.toJson(it)) }
      // toSortedMap orders the keys, so two sessions with equal fix states produce identical text
      // however their maps were built.
      put("suggestionFixStates", buildJsonObject {
        data.suggestionFixStates.toSortedMap().forEach { (k, v) -> put(k, v.name) }
      })
      // Written by enum name and read back through ReviewGenerationProgress.fromString.
      put("generationProgress", JsonPrimitive(data.generationProgress.name))
      // Both sets are sorted before writing so that the output order is stable. On read they
      // become sets again, and duplicate entries collapse.
      put("inProgressThemes", JsonArray(data.inProgressThemes.sorted().map { JsonPrimitive(it) }))
      put("reviewedItemIds", JsonArray(data.reviewedItemIds.sorted().map { JsonPrimitive(it) }))
      put("editedFixPrompts", buildJsonObject {
        data.editedFixPrompts.toSortedMap().forEach { (k, v) -> put(k, v) }
      })
      put("commentThreads", JsonArray(data.commentThreads.map { CommentThreadSerializer.toJson(it) }))
      put("draftComments", JsonArray(data.draftComments.map { DraftCommentSerializer.toJson(it) }))
      data.sessionId?.let { put("sessionId", it) }
      data.entryPoint?.let { put("entryPoint", it.name) }
      data.reviewConversationId?.let { put("reviewConversationId", it) }
      data.sourceConversationId?.let { put("sourceConversationId", it) }
      put("commits", JsonArray(data.commits.map { CommitDetailsSerializer.toJson(it) }))
      // Written with toString and read back through ModelId.parseOrNull. A value that does not
      // parse leaves modelId null.
      data.modelId?.let { put("modelId", it.toString()) }
    }

    override fun fromJson(json: JsonElement): PersistedData? {
      // Only a non-object document returns null. Every field below has a fallback, so a partial or
      // older document still loads.
      val obj = json.jsonObjectOrNull ?: return null
      val fileChanges = obj["fileChanges"]?.jsonArrayOrNull
        ?.mapNotNull { FileChangeSerializer.fromJson(it) } ?: emptyList()

      // A missing key or unusable review data, for example one without themes, leaves
      // changeReviewData null.
      val changeReviewData = obj["changeReviewData"]?.let { ChangeReviewDataSerializer.fromJson(it) }
      // Every key is kept. Only the value is mapped, and a non-string value also becomes DEFAULT.
      val suggestionFixStates = obj["suggestionFixStates"]?.jsonObjectOrNull?.mapValues { (_, v) ->
        val value = v.stringOrNull
        // The stored names IN_PROGRESS and QUEUED are compared as raw strings and read back as
        // SENT_TO_AGENT. Any other unknown name becomes DEFAULT.
        val state = if (value == "IN_PROGRESS" || value == "QUEUED") {
          FixState.SENT_TO_AGENT
        } else {
          v.toEnumOrNull<FixState>() ?: FixState.DEFAULT
        }
        state
      } ?: emptyMap()
      // A missing or non-string value yields NOT_STARTED.
      val generationProgress = obj["generationProgress"]?.stringOrNull?.let {
        ReviewGenerationProgress.fromString(it)
      } ?: ReviewGenerationProgress.NOT_STARTED
      // Non-string entries are skipped, and toSet removes duplicates.
      val inProgressThemes = obj["inProgressThemes"]?.jsonArrayOrNull
        ?.mapNotNull { it.stringOrNull }?.toSet() ?: emptySet()

      val reviewedItemIds = obj["reviewedItemIds"]?.jsonArrayOrNull
        ?.mapNotNull { it.stringOrNull }?.toSet() ?: emptySet()

      val editedFixPrompts = buildMap<String, String> {
        // Non-string values are skipped as well, so a key holding a number or null is dropped
        // along with empty prompts.
        obj["editedFixPrompts"]?.jsonObjectOrNull?.forEach { (k, v) ->
          // Empty prompts are dropped.
          v.stringOrNull?.takeIf { s -> s.isNotEmpty() }?.let { put(k, it) }
        }
      }

      val commentThreads = obj["commentThreads"]?.jsonArrayOrNull
        ?.mapNotNull { CommentThreadSerializer.fromJson(it) } ?: emptyList()

      val draftComments = obj["draftComments"]?.jsonArrayOrNull
        ?.mapNotNull { DraftCommentSerializer.fromJson(it) } ?: emptyList()

      val sessionId = obj["sessionId"]?.stringOrNull
      // An unknown entry point name reads as null.
      val entryPoint = obj["entryPoint"]?.toEnumOrNull<ChangeReviewEvent.EntryPoint>()
      val reviewConversationId = obj["reviewConversationId"]?.stringOrNull
      val sourceConversationId = obj["sourceConversationId"]?.stringOrNull
      val commits = obj["commits"]?.jsonArrayOrNull
        ?.mapNotNull { CommitDetailsSerializer.fromJson(it) } ?: emptyList()

      // Arguments are positional and must follow the constructor order. Several neighbouring
      // parameters share the type String?, so reordering the constructor would swap values without
      // a compile error.
      return PersistedData(fileChanges, changeReviewData, suggestionFixStates, generationProgress,
        inProgressThemes, reviewedItemIds, editedFixPrompts, commentThreads, draftComments,
        sessionId, entryPoint, reviewConversationId, sourceConversationId, commits,
        obj["modelId"]?.stringOrNull?.let { ModelId.parseOrNull(it) },
      )
    }
  }
}
