package com.android.studio.ml

/**
 * Events describing how agent skills are used.
 */
sealed interface SkillsEvent {

  /**
   * Type of skill.
   */
  enum class SkillType {
    /**
     * Default type of SkillInstalled, which only describes installing a pre-built skill.
     */
    PRE_BUILT,
    /**
     * Default type of SkillUploaded, since uploaded skills are custom ones.
     */
    USER_DEFINED,
    /**
     * Default type for Activation, SkillToggled, SkillScopeChanged and SkillUninstalled, so these
     * events report UNKNOWN whenever the caller passes no type.
     */
    UNKNOWN
  }

  /**
   * Entry point for opening the Skills UI.
   */
  enum class EntryPoint {
    AGENT_MENU,
    COMPLETION_POPUP,
    SETTINGS_CONFIGURABLE,
    SEARCH_EVERYWHERE,
    /**
     * UiOpened has no default entry point, so this value is only recorded when a caller passes it
     * explicitly.
     */
    UNKNOWN,
  }

  /**
   * Scope of the skill.
   */
  enum class Scope {
    /**
     * SkillScopeChanged holds one Scope as source and one as target, so any pair of these values,
     * including equal ones, can be reported.
     */
    PROJECT,
    /**
     * Default scope of SkillUploaded when the caller passes none.
     */
    GLOBAL,
    BUILT_IN,
    UNKNOWN,
  }

  /**
   * Tracks when the Skills UI is opened.
   */
  data class UiOpened(
    val entryPoint: EntryPoint,
    override val metadata: SmlMetadata = SmlMetadata.NONE
  ) : SkillsEvent

  /**
   * Activation events for skills.
   */
  data class Activation(
    val type: SkillType = SkillType.UNKNOWN,
    val status: ChatBotEvent.ToolCallResponse.ToolCallResponseStatus,
    val skillName: String? = null,
    override val metadata: SmlMetadata
  ) : SkillsEvent

  /**
   * Tracks when a user installs a pre-built skill.
   */
  data class SkillInstalled(
    val skillName: String,
    val scope: Scope,
    val type: SkillType = SkillType.PRE_BUILT,
    override val metadata: SmlMetadata = SmlMetadata.NONE
  ) : SkillsEvent

  /**
   * Tracks when a user enables or disables a skill.
   */
  data class SkillToggled(
    val skillName: String,
    val enabled: Boolean,
    val type: SkillType = SkillType.UNKNOWN,
    override val metadata: SmlMetadata = SmlMetadata.NONE
  ) : SkillsEvent

  /**
   * Tracks when a user changes the scope of a skill.
   */
  data class SkillScopeChanged(
    val skillName: String,
    val sourceScope: Scope,
    val targetScope: Scope,
    val type: SkillType = SkillType.UNKNOWN,
    override val metadata: SmlMetadata = SmlMetadata.NONE
  ) : SkillsEvent

  /**
   * Tracks when a skill is uninstalled, either by the user or as part of conflict resolution.
   */
  data class SkillUninstalled(
    val skillName: String,
    val scope: Scope,
    val isConflictResolution: Boolean = false,
    val type: SkillType = SkillType.UNKNOWN,
    override val metadata: SmlMetadata = SmlMetadata.NONE
  ) : SkillsEvent

  /**
   * Tracks when a user uploads/adds a custom skill.
   */
  data class SkillUploaded(
    val scope: Scope = Scope.GLOBAL,
    val type: SkillType = SkillType.USER_DEFINED,
    override val metadata: SmlMetadata = SmlMetadata.NONE
  ) : SkillsEvent

  /** The ML Event Metadata */
  val metadata: SmlMetadata
}
