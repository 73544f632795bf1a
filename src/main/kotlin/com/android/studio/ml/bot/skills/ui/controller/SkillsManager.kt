/*
 * Declares the operations the panel controller hands skill changes to, and the exceptions those
 * operations report. Each exception subclass builds its message from the skill name and location
 * or cause. The controller shows that message as the notification text. isPermissionError and
 * isNetworkError walk the whole cause chain, so a low-level failure wrapped in other exceptions is
 * still recognized.
 */
package com.android.studio.ml.bot.skills.ui.controller

import com.android.studio.ml.bot.skills.catalog.CatalogId
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.util.io.HttpRequests
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.AccessDeniedException
import java.nio.file.Path

/** The changes the Skills tab makes to skills: turning them on and off, installing, moving and uninstalling them. */
interface SkillsManager {
  /**
   * Unlike the other operations, this one does not suspend; the controller calls it directly
   * inside its coroutine.
   */
  fun setSkillEnabled(skillName: String, enabled: Boolean)

  /** Copies the skill folder or SKILL.md at [sourcePath] into [targetScope]'s skills folder. */
  suspend fun installSkill(sourcePath: Path, targetScope: ConfigScope, targetFolder: SkillFolder? = null)

  suspend fun installCatalogSkill(skillName: String, catalogId: CatalogId, targetScope: ConfigScope)

  /**
   * The controller calls this only when the target scope is not one the skill already has.
   */
  suspend fun moveSkill(skillName: String, sourceScope: ConfigScope, targetScope: ConfigScope)

  /**
   * The controller calls this once for each scope the user chose, leaving folder null.
   */
  suspend fun uninstallSkill(skillName: String, scope: ConfigScope, folder: SkillFolder? = null)
}

/** A skill operation that failed for a reason the user is told. */
abstract class SkillOperationException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * For example, "x" and "project" give "Skill 'x' was not found in project."
 */
class SkillNotFoundException(skillName: String, location: String) : SkillOperationException("Skill '$skillName' was not found in $location.")

class SkillParsingException(filePath: String, reason: String) : SkillOperationException("$reason ($filePath)")

class SkillPermissionException(skillName: String, location: String, cause: Throwable? = null) :
  SkillOperationException("No permission to change skill '$skillName' in $location.", cause)

class SkillCatalogException(skillName: String, cause: Throwable) : SkillOperationException("Skill '$skillName' could not be installed: ${cause.message}", cause)

/**
 * Puts the cause's message into the text and keeps the cause for its stack trace.
 */
class SkillNetworkException(skillName: String, cause: Throwable) : SkillOperationException("Skill '$skillName' could not be downloaded: ${cause.message}", cause)

/** Whether this or a cause of it is a refused file access. */
fun Throwable.isPermissionError(): Boolean = generateSequence(this) { it.cause }.any { it is AccessDeniedException || it is SecurityException }

/** Whether this or a cause of it is a failed download. */
fun Throwable.isNetworkError(): Boolean =
  generateSequence(this) { it.cause }.any { it is java.net.ConnectException || it is UnknownHostException || it is SocketTimeoutException || it is HttpRequests.HttpStatusException }
