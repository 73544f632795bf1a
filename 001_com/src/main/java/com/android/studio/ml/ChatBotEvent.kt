package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.google.studiobot.agentsdk.models.Rating
import com.google.studiobot.datamodel.data.MimeType

import kotlin.time.Duration

/** The events that can be logged by the chatbot. */
sealed class ChatBotEvent {

  /**
   * This enum names the component from which the bot was invoked. OTHER covers invocations that
   * have no constant of their own, so a new entry point needs a new constant or it will be logged
   * as OTHER.
   */
  enum class EntryPoint {
    DOCUMENT,
    COMMENT,
    SIMPLIFY,
    EXPLAIN,
    IDE_ERROR,
    SYNC,
    BUILD,
    CRASHLYTICS,
    PLAY_VITALS,
    OTHER_EDITOR,
    LOGCAT,
    QUICK_EDIT,
    OTHER,
  }

  /**
   * The event that is logged when bot is invoked.
   *
   * @property entryPoint The component where the bot is invoked.
   */
  data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent()

  /**
   * The event that is logged when the bot responds.
   *
   * @property latency Measures the duration from when a user queries the AI Bot (e.g., by sending
   *   a chat message or using a feature like "Explain Code") until the Bot generates and
   *   successfully returns a complete response from the backend.
   * @property timeToFirstToken Indicates how quickly the chat bot model starts responding by
   *   streaming the first chunk of its answer.
   */
  data class BotResponse(
    val metadata: SmlMetadata,
    val latency: Duration,
    val timeToFirstToken: Duration,
    val mode: ChatMode,
  ) : ChatBotEvent() {
    /**
     * This enum records which interaction mode produced a response. It is separate from
     * ResponseMode, which ConversationAction uses instead.
     */
    enum class ChatMode {
      CHAT,
      AGENT_MODE,
      VERSION_UPGRADE_AGENT,
      QUICK_EDIT,
      PLANNING,
    }
  }

  /**
   * The event that is logged when bot returns an error.
   *
   * @property metadata The metadata of the bot response.
   * @property throwable The thrown exception.
   */
  data class BotResponseError(val metadata: SmlMetadata, val throwable: Throwable) : ChatBotEvent()

  /**
   * The event that is logged for parse results.
   *
   * @property metadata The metadata of the code parse request.
   * @property language The programming language of the parsed content.
   * @property success Whether the parse was successful.
   * @property hasErrors Whether any error is found in the parse result.
   * @property didTimeout Whether the parse resulted in a timeout error.
   */
  data class ParseResult(
    val metadata: SmlMetadata,
    val language: MimeType?,
    val success: Boolean,
    val hasErrors: Boolean,
    val didTimeout: Boolean,
  ) : ChatBotEvent()

  /**
   * COMPOSE is the only code domain defined here.
   */
  enum class CodeDomain {
    COMPOSE
  }

  /**
   * The trailing comments give the trigger for each query box event. COMPLETION_STARTED and
   * COMPLETION_DISMISSED have none because their names already describe them.
   */
  enum class QueryBoxEventType {
    COMPLETION_STARTED,
    COMPLETION_DISMISSED,
    QUERY_WITH_CONTEXT_SUBMITTED, // When user submits a query with context.
    REFERENCE_ADDED, // When the user adds references in the queryBox.
    REFERENCE_DELETED, // When the user removes context from the input rectangle/queryBox
    IMAGE_ATTACHMENT_CLICKED, // When the user clicks on an image attachment rect in the input
    // queryBox
  }

  /**
   * This enum names where a reference was added from. It reaches the metadata only through its
   * string form.
   */
  enum class ReferenceInputSource {
    QUICKPICK,
    CHAT;

    /**
     * Gives the lowercase constant name, so CHAT becomes "chat" and QUICKPICK becomes "quickpick".
     * Because QueryBoxEventMetadata stores the input source as this string, renaming a constant
     * changes the logged value.
     */
    override fun toString(): String {
      return name.lowercase()
    }
  }

  /**
   * Every field is nullable so callers set only what applies to the event; a null field means the
   * value was not supplied. The input source defaults to "chat" and is never left null unless a
   * caller passes null explicitly.
   */
  data class QueryBoxEventMetadata(
    val attachmentType: String? = null,
    val inputSource: String? = ReferenceInputSource.CHAT.toString(),
    val attachmentCount: Int? = null,
    val attachmentInfo: List<QueryAttachmentInfo>? = null,
  )

  /**
   * Both fields are nullable, so an attachment whose size or type is unknown is still counted. The
   * size is given in bytes.
   */
  data class QueryAttachmentInfo(
    // In bytes
    val size: Long? = null,
    val fileType: String? = null,
  )

  /**
   * These names describe where a file in the query came from. The metadata records the file type
   * as a free string, so nothing in this type ties one to the other.
   */
  enum class QueryFileType {
    AGENT_MD,
    RECENT_FILE,
    CURRENT_FILE,
    ATTACHED_BY_USER,
  }

  /**
   * The event that is used to record events in the query box.
   *
   * @property eventType The type of event that occurred in the query box.
   * @property metadata {@link QueryBoxEventMetadata} that is sent along with the query request.
   */
  data class QueryBoxEvent(
    val eventType: QueryBoxEventType,
    val metadata: QueryBoxEventMetadata = QueryBoxEventMetadata(),
  ) : ChatBotEvent()

  /**
   * These are the only two context drawer interactions this class can log.
   */
  enum class ContextDrawerEventType {
    CONTEXT_DRAWER_OPENED,
    CONTEXT_DRAWER_ITEM_REMOVED,
  }

  /**
   * The event is used to log events in the context drawer.
   *
   * @property eventType The type of event that occurred in the context drawer.
   */
  data class ContextDrawerEvent(val eventType: ContextDrawerEventType) : ChatBotEvent()

  /**
   * The event that is logged when the file context is updated inside a folder.
   *
   * @property fileLimit The number of files to be sent as context.
   */
  data class FolderContextEvent(val fileLimit: Int? = null) : ChatBotEvent()

  /**
   * These are the follow-up actions that ActionInvoked and ActionResult share. The same constant
   * appears in both events so an invocation can be matched with its result.
   */
  enum class FollowUpAction {
    ADD_DEPENDENCY,
    APPLY_CHANGES,
    ACCEPT_CHANGES,
    BROWSE_TOPIC,
    MOVE_TO_CARET,
    MOVE_TO_NEW_FILE,
    MERGE_MANIFEST,
    EXPLORE_IN_PLAYGROUND,
    MERGE_SUGGESTION,
    INSERT_RESOURCES,
    INSERT_NAME_SUGGESTIONS,
    COPY_BUTTON,
    COPY_MANUAL,
  }

  /**
   * The event that is logged when a "follow up" action for Gemini AI response is invoked.
   *
   * @property metadata The metadata of the action invocation.
   * @property action The follow up action that is invoked.
   * @property language The programming language of the code snippet that is the target of the
   *   action.
   */
  data class ActionInvoked(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType?,
  ) : ChatBotEvent()

  /**
   * The event that is logged when a "follow up" action result for Gemini AI response.
   *
   * @property metadata The metadata of the action invocation.
   * @property action The follow up action that is invoked.
   * @property language The programming language of the code snippet that is the target of the
   *   action.
   * @property success Whether the action was successful.
   */
  data class ActionResult(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType?,
    val success: Boolean,
  ) : ChatBotEvent()

  /**
   * The event that is logged when a dependency suggestion is displayed in the bot response.
   *
   * @property accepted Whether the user accepted the suggestion.
   */
  data class DependencySuggestion(val metadata: SmlMetadata, val accepted: Boolean) : ChatBotEvent()

  /**
   * These are the categories of problems a user can flag in feedback. UserFeedback leaves the
   * issue type null when no category was chosen.
   */
  enum class IssueType {
    TOXIC,
    IRRELEVANT,
    TOO_VERBOSE,
    WRONG_ANSWER,
  }

  /**
   * Only the rating is required here. The issue type and the free-text comment are optional and
   * default to null.
   */
  data class UserFeedback(
    val metadata: SmlMetadata,
    val feedbackState: Rating,
    val issueType: IssueType? = null,
    val comment: String? = null,
  ) : ChatBotEvent()

  /**
   * The event that is logged when a tool call (e.g., file edit) is proposed.
   *
   * @property toolCallId Unique identifier for the tool call.
   * @property toolName Name of the tool that was called (e.g., "replace", "write_file").
   * @property metadata Metadata associated with the event.
   */
  data class ToolCallEvent(
    val toolCallId: String,
    val toolName: String,
    val metadata: SmlMetadata,
  ) : ChatBotEvent()

  /**
   * The event that is logged as a follow up of a proposed file edit.
   *
   * @property toolCallId Unique identifier of the tool call.
   * @property toolName Name of the tool that was called (e.g., "replace", "write_file").
   * @property status The final status or state of the tool call (e.g., Accepted, Rejected).
   * @property metadata Associated metadata.
   */
  data class ToolCallFollowUpEvent(
    val toolCallId: String,
    val toolName: String,
    val status: ToolCallStatus,
    val metadata: SmlMetadata,
  ) : ChatBotEvent() {
    /**
     * This enum covers the whole life cycle of a proposed edit, from proposal to acceptance,
     * rejection or revert, and splits errors into severe and minor.
     */
    enum class ToolCallStatus {
      AUTO_ACCEPTED,
      PROPOSED,
      ACCEPTED_MANUALLY,
      REJECTED,
      REVERTED,
      ERROR_SEVERE,
      ERROR_MINOR,
    }
  }

  /**
   * This event reports the outcome of running a tool call. The result is set only for tools that
   * supply extra annotated data, such as a dependency upgrade, and stays null otherwise.
   */
  data class ToolCallResponse(
    val toolCallId: String,
    val toolName: String,
    val status: ToolCallResponseStatus,
    val metadata: SmlMetadata,
    val result: ToolCallResult? = null,
  ) : ChatBotEvent() {
    /** Represents the status codes for a tool call response. */
    enum class ToolCallResponseStatus {
      /**
       * OK is the only status that means plain success. The ERR_, BUILD_ and GRADLE_ groups
       * separate file access, build outcome and Gradle project lookup failures.
       */
      OK,
      ERROR_OCCURRED,
      ERR_FILE_NOT_FOUND,
      ERR_FILE_INACCESSIBLE,
      ERR_FILE_NOT_IN_PROJECT,
      ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      ERR_FILE_CRITIC_TIMED_OUT,
      ERR_FILE_IS_DIRECTORY,
      ERR_INVALID_LINE_RANGE,
      ERR_IO_EXCEPTION,
      ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
      ERR_USER_REJECTED_PROPOSAL,
      ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_TASK_NOT_FOUND,
      BUILD_FAILED,
      BUILD_INTERRUPTED,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
      GRADLE_ERR_MISSING_DATA,
      MALFORMATTED_TOOL_CALL,
      INVALID_ARGUMENTS,
      INVALID_URL,
    }

    /**
     * The result of a tool call invocation that is needed for logging additional information. Note
     * that these do NOT contain the actual tool call output. Rather, these contain annotated data
     * for a particular tool call.
     */
    sealed class ToolCallResult {
      /** Used to log the results of updating dependencies within build.gradle files. */
      data class UpdateDepsRefactoringToolResult(
        val artifacts: Map<String, LibraryUpgrade.IndividualUpgrade>
      ) : ToolCallResult()
    }
  }

  /**
   * Event class to track when a deprecation delivery (notification, banner, or panel) is shown to
   * the user.
   *
   * It provides information about the user's interaction, such as whether they clicked buttons like
   * "More Info" or "Update", and whether the delivery was explicitly dismissed.
   *
   * @property deprecationStatus The status of the deprecation that triggered the display of these
   *   features.
   * @property deliveryType The method used to display the deprecation information to the user.
   * @property userNotified Whether a system notification was shown.
   * @property moreInfoClicked Whether the user clicked on a "More Info" link.
   * @property updateClicked Whether the user clicked on an "Update" button.
   * @property deliveryDismissed Whether the user dismissed the feature.
   */
  data class DeprecationShown(
    val deprecationStatus: DeprecationPolicy.DeprecationStatus,
    val deliveryType: DeliveryType,
    val userNotified: Boolean? = null,
    val moreInfoClicked: Boolean? = null,
    val updateClicked: Boolean? = null,
    val deliveryDismissed: Boolean? = null,
  ) : ChatBotEvent() {

    /**
     * This enum names the three surfaces named in the class description: notification, banner and
     * panel.
     */
    enum class DeliveryType {
      NOTIFICATION,
      BANNER,
      PANEL,
    }
  }

  sealed class ChangesDrawerEvent : ChatBotEvent() {
    /**
     * Each resolution action carries a coarse Type so that reports can group actions by where the
     * final decision was made. A new action must be given one of the three types, and the two
     * "accept all" variants triggered by switching session or closing the IDE still count as
     * drawer acceptance.
     */
    enum class FinalResolutionAction(val type: Type) {
      RESOLVED_IN_EDITOR(Type.EDITOR),
      ACCEPT_INDIVIDUAL(Type.DRAWER_ACCEPTANCE),
      ACCEPT_ALL(Type.DRAWER_ACCEPTANCE),
      REJECT_INDIVIDUAL(Type.DRAWER_REJECTION),
      REJECT_ALL(Type.DRAWER_REJECTION),
      ACCEPT_ALL_SWITCHED_SESSION(Type.DRAWER_ACCEPTANCE),
      ACCEPT_ALL_CLOSED_IDE(Type.DRAWER_ACCEPTANCE),
      /**
       * The semicolon ends the constant list so that the nested Type enum can be declared inside
       * this enum.
       */
      ;

      enum class Type {
        EDITOR,
        DRAWER_ACCEPTANCE,
        DRAWER_REJECTION,
      }
    }

    /**
     * Logged when all user change proposals associated with a single tool call have been reviewed
     * (either individually or collectively).
     *
     * This event provides a summary of the user's decision-making process.
     *
     * @param totalChunksCount The total number of text chunks that were included in this tool call.
     * @param chunksAcceptedInEditorCount Number of text chunks the user explicitly accepted using
     *   the "Accept" button within the text editor's diff view.
     * @param chunksAcceptedInDrawerCount Number of text chunks the user explicitly accepted using a
     *   button within the changes drawer.
     * @param chunksRejectedInEditorCount Number of text chunks the user explicitly rejected using
     *   the "Reject" button within the text editor's diff view.
     * @param chunksRejectedInDrawerCount Number of text chunks the user explicitly rejected using a
     *   button within the changes drawer.
     * @param chunksIteratedCount Number of text chunks from the group that are counted as iterated
     * @param resolutionAction Defines how the final state was reached:
     * - Resolved in Editor: The last file modification associated with this group was committed in
     *   the IDE editor (e.g., user manually edited, accepted, or rejected using in-editor
     *   controls).
     * - Accept Individual: The user clicked the "Accept" button on this specific group.
     * - Accept All: The user's last action for this group was part of an "Accept All" button press.
     * - Reject Individual: The user clicked the "Reject" button on this specific group.
     * - Reject All: The user's last action for this group was part of a "Reject All" button press.
     * - Accept All Switched Session: The last action was an "Accept All" while switching to a
     *   different session.
     * - Accept All Closed IDE: The last action was an "Accept All" while closing the IDE.
     * @param toolCallIds The ids of the tool calls for this group.
     * @param metadata The metadata associated with this tool call.
     */
    data class ChangeResolved(
      val totalChunksCount: Int,
      val chunksAcceptedInEditorCount: Int,
      val chunksAcceptedInDrawerCount: Int,
      val chunksRejectedInEditorCount: Int,
      val chunksRejectedInDrawerCount: Int,
      val chunksIteratedCount: Int,
      val resolutionAction: FinalResolutionAction,
      val toolCallIds: List<String>,
      val metadata: SmlMetadata,
    ) : ChangesDrawerEvent()
  }

  /**
   * Every subclass overrides sessionId and forwards the same value to this constructor. Handlers
   * that take any PlanningModeEvent can therefore read the session without checking the subclass,
   * and the value is null when no session was supplied.
   */
  sealed class PlanningModeEvent(open val sessionId: String?) : ChatBotEvent() {
    /**
     * The event that is logged when a new implementation plan is created.
     *
     * @property sessionId The session ID of the plan mode event.
     */
    data class PlanCreated(override val sessionId: String? = null) : PlanningModeEvent(sessionId)

    /**
     * The event that is logged when an existing implementation plan is approved/executed.
     *
     * @property sessionId The session ID of the plan mode event.
     */
    data class PlanApproved(override val sessionId: String? = null) : PlanningModeEvent(sessionId)

    /**
     * The event that is logged when the user sends comments on an artifact.
     *
     * @property commentsCount The number of comments sent.
     * @property sessionId The session ID of the plan mode event.
     */
    data class CommentsSent(
      val commentsCount: Int? = null,
      override val sessionId: String? = null,
    ) : PlanningModeEvent(sessionId)

    /**
     * The event that is logged when user manually edits or deletes an artifact.
     *
     * @property artifactName The name of the edited artifact.
     * @property artifactType The type of the artifact.
     * @property sessionId The session ID of the plan mode event.
     */
    data class ArtifactEdited(
      val artifactName: String? = null,
      val artifactType: ArtifactType? = null,
      override val sessionId: String? = null,
    ) : PlanningModeEvent(sessionId) {
      /**
       * ARTIFACT_TYPE_UNSPECIFIED is the first constant, which leaves room for artifacts of no
       * known type. The type is still nullable on ArtifactEdited.
       */
      enum class ArtifactType {
        ARTIFACT_TYPE_UNSPECIFIED,
        ARTIFACT_TYPE_IMPLEMENTATION_PLAN,
        ARTIFACT_TYPE_TASK,
        ARTIFACT_TYPE_WALKTHROUGH,
      }
    }
  }

  /**
   * Represents an action performed on the Conversation
   *
   * @property metadata The metadata associated with this conversation action.
   * @property actionType The type of action performed. This action could be deletion of the
   *   conversation entry, regeneration of the conversation entry or editing of the conversation
   *   entry
   * @property responseMode The mode of the conversation entry (e.g. Agent, Chat, Plan etc.)
   */
  data class ConversationAction(
    val metadata: SmlMetadata,
    val actionType: ActionType,
    val responseMode: ResponseMode,
  ) : ChatBotEvent() {
    /**
     * UNKNOWN_ACTION is the first constant, so an action that cannot be identified still has a
     * value to report.
     */
    enum class ActionType {
      UNKNOWN_ACTION,
      DELETE,
      EDIT,
      REGENERATE,
    }
  }

  /**
   * Event class to track timeline banners in the UI. This event tracks the banners that have been
   * displayed or dismissed by the user.
   */
  data class TimelineBannerEvent(
    val bannerType: BannerType,
    val eventType: EventType,
    val metadata: SmlMetadata,
  ) : ChatBotEvent() {
    /**
     * BANNER_TYPE_UNKNOWN is the first constant for banners that cannot be identified. Resource
     * exhaustion is the only specific banner so far.
     */
    enum class BannerType {
      BANNER_TYPE_UNKNOWN,
      RESOURCE_EXHAUSTED_ERROR_BANNER,
    }

    /**
     * UNKNOWN_EVENT is the first constant for events that cannot be identified. SHOWN and
     * DISMISSED are the two tracked interactions.
     */
    enum class EventType {
      UNKNOWN_EVENT,
      SHOWN,
      DISMISSED,
    }
  }
}
