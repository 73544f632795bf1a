/*
 * Represents a tool call's outcome as a message, a status and blobs. Factory helpers build success
 * and error results, and the status enum decides which outcomes count as errors.
 */
package com.google.studiobot.datamodel.tools

import com.google.studiobot.datamodel.data.Blob

/** What a tool call answers: a message for the model, how the call went, and any attachments. */
data class Response(
  val message: String?,
  val executionStatus: ToolExecutionStatus,
  val blobs: List<Blob> = emptyList(),
) {
  companion object {
    /**
     * The status is OK, and a message is required.
     */
    fun success(response: String, blobs: List<Blob> = emptyList()): Response = Response(response, ToolExecutionStatus.OK, blobs)

    /**
     * Carries no blobs; the status defaults to ERROR_OCCURRED, or a specific one such as
     * ERR_FILE_NOT_FOUND can be given.
     */
    fun error(message: String, status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED): Response = Response(message, status)
  }
}

/** How a tool call went. */
enum class ToolExecutionStatus {
  /**
   * Under isError, OK, BUILD_FINISHED_SUCCESSFULLY, SUB_AGENT_RESULT and UNDEFINED_STATUS are the
   * only non-errors. BUILD_FINISHED_WITH_ERRORS, BUILD_INTERRUPTED and
   * SUB_AGENT_ENDED_WITHOUT_RESPONSE all count as errors.
   */
  OK,
  ERROR_OCCURRED,
  ERR_FILE_NOT_FOUND,
  ERR_FILE_INACCESSIBLE,
  ERR_FILE_NOT_IN_PROJECT,
  ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
  ERR_IO_EXCEPTION,
  ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
  ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
  ERR_USER_REJECTED_PROPOSAL,
  BUILD_FINISHED_SUCCESSFULLY,
  BUILD_FINISHED_WITH_ERRORS,
  BUILD_FAILED,
  BUILD_INTERRUPTED,
  GRADLE_ERR_NO_MODULES,
  GRADLE_ERR_NOT_ANDROID,
  GRADLE_ERR_MODULE_NOT_FOUND,
  GRADLE_ERR_ARTIFACT_NOT_FOUND,
  GRADLE_ERR_VARIANT_NOT_FOUND,
  GRADLE_ERR_WRONG_ARTIFACT,
  GRADLE_ERR_MISSING_DATA,
  BUILD_TASK_NOT_FOUND,
  UNDEFINED_STATUS,
  ERR_FILE_BLOCKED_BY_GIT_IGNORE,
  ERR_FILE_CRITIC_TIMED_OUT,
  ERR_FILE_IS_DIRECTORY,
  ERR_INVALID_LINE_RANGE,
  ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
  MALFORMATTED_TOOL_CALL,
  INVALID_ARGUMENTS,
  INVALID_URL,
  SUB_AGENT_RESULT,
  SUB_AGENT_ENDED_WITHOUT_RESPONSE,
  TOOL_EXECUTION_INTERRUPTED;

  /** Whether the call failed; a finished build, a sub-agent's answer and a call not yet answered are not failures. */
  val isError: Boolean
    get() = this != OK && this != BUILD_FINISHED_SUCCESSFULLY && this != SUB_AGENT_RESULT && this != UNDEFINED_STATUS
}
