/*
 * Installs, moves and uninstalls agent skills on disk through the IntelliJ virtual file system,
 * and passes enable or disable requests to the skills settings. installSkill works out a target
 * parent directory from the scope and folder. It then copies either a lone SKILL.md into a
 * subfolder named after its parsed skill name, or a whole skill folder under that parent.
 * moveSkill copies one registry instance through installSkill and then deletes that source
 * instance, while uninstallSkill deletes every matching instance. Source lookup and deletion both
 * treat a SKILL.md loose in a root search directory as the file alone, and one inside its own
 * subfolder as that whole folder.
 */
package com.android.studio.ml.bot.skills.ui.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.skills.catalog.CatalogId
import com.android.studio.ml.bot.skills.catalog.SkillCatalogProvider
import com.google.studiobot.agentsdk.config.ConfigProjectEnvironment
import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillPaths
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.skills.SkillsSettings
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.config.ConfigScope.IDE
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillFolder.BUILT_IN
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.systemIndependentPath
import java.io.IOException
import java.nio.file.Path

/**
 * Implementation of [SkillsManager].
 */
@StabilityInferred(parameters = 0)
class SkillsManagerImpl @JvmOverloads constructor(
  private val project: Project,
  private val environmentOverride: ConfigProjectEnvironment? = null,
) : SkillsManager {

  /**
   * Resolved through getInstance on every access rather than stored in a field.
   */
  private val skillRegistry: SkillRegistry
    get() = SkillRegistry.getInstance(project)

  /**
   * Keyed by skill name alone; no scope or folder reaches the settings.
   */
  override fun setSkillEnabled(skillName: String, enabled: Boolean) {
    SkillsSettings.getInstance().apply { setSkillEnabled(skillName, enabled) }
  }

  override suspend fun installSkill(
    sourcePath: Path,
    targetScope: ConfigScope,
    targetFolder: SkillFolder?,
  ) {
    if (targetScope == IDE) throw IllegalArgumentException("Cannot install skills directly into IDE scope.")

    // Null here means the scope is neither USER_HOME nor PROJECT_ROOT, or the home path could not
    // be resolved.
    val targetParentPath =
      getTargetParentPath(targetScope, targetFolder)
        ?: throw IllegalArgumentException("Scope '$targetScope' is not supported for skill installation.")

    val sourceVirtualFile =
      LocalFileSystem.getInstance().refreshAndFindFileByNioFile(sourcePath)
        ?: throw IllegalArgumentException("Source path not found at '$sourcePath'.")

    // A synchronous, recursive refresh makes the VFS show the folder's current children before
    // they are checked and copied.
    sourceVirtualFile.refresh(false, true)

    if (!sourceVirtualFile.isValid) {
      throw IllegalArgumentException("Source path '$sourcePath' is not valid.")
    }

    if (sourceVirtualFile.isDirectory) {
      installSkillFolder(sourceVirtualFile, targetParentPath)
    } else {
      installSkillFile(sourceVirtualFile, targetParentPath)
    }
  }

  /**
   * The first registered provider whose catalogId matches handles the whole install.
   */
  override suspend fun installCatalogSkill(skillName: String, catalogId: CatalogId, targetScope: ConfigScope) {
    val provider = SkillCatalogProvider.EP_NAME.extensionList.firstOrNull { it.catalogId == catalogId }
      ?: throw IllegalStateException("No catalog provider found for catalog '$catalogId'.")
    provider.installCatalogSkill(project, skillName, targetScope)
  }

  /**
   * Only a file named exactly SKILL.md is accepted, and its frontmatter name must parse and be
   * non-blank. That name becomes the destination subfolder, so a SKILL.md named "lint-fix"
   * installed to PROJECT_ROOT ends up at <project>/<folder path>/lint-fix/SKILL.md whatever its
   * source folder was called.
   */
  private suspend fun installSkillFile(skillFile: VirtualFile, targetParentPath: Path) {
    if (skillFile.name != "SKILL.md") {
      throw IllegalArgumentException("File '${skillFile.name}' is not a valid skill file. Expected SKILL.md.")
    }

    val parsingResult = SkillParser.parse(skillFile)
    val skillName =
      (parsingResult as? SkillParsingResult.Success)?.skill?.frontmatter?.name?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Failed to parse skill name from '${skillFile.path}'.")

    writeAction {
      val targetParentDirectory =
        VfsUtil.createDirectoryIfMissing(targetParentPath.systemIndependentPath)
          ?: throw IOException("Failed to create target parent directory: $targetParentPath")

      // An existing subfolder with that name is reused, so other files already in it are kept.
      val skillDestDirectory =
        targetParentDirectory.findChild(skillName) ?: targetParentDirectory.createChildDirectory(this, skillName)
      val destFile = skillDestDirectory.findChild("SKILL.md")

      // When the source is already the destination file, nothing happens, since deleting it first
      // would remove the only copy. Otherwise any existing SKILL.md is deleted before the copy
      // takes its place.
      if (destFile != skillFile) {
        destFile?.delete(this)
        VfsUtil.copy(this, skillFile, skillDestDirectory)
      }
    }
  }

  /**
   * Unlike the single-file case, the folder keeps its own name at the destination, and SKILL.md
   * must sit directly inside it.
   */
  private suspend fun installSkillFolder(skillFolder: VirtualFile, targetParentPath: Path) {
    // Verify skill folder contains SKILL.md
    readAction { skillFolder.findChild("SKILL.md") }
      ?: throw IllegalArgumentException("No SKILL.md found in '${skillFolder.path}'.")

    writeAction {
      val targetParentDirectory =
        VfsUtil.createDirectoryIfMissing(targetParentPath.systemIndependentPath)
          ?: throw IOException("Failed to create target parent directory: $targetParentPath")

      // A folder that already lives in the target parent is left as is.
      if (skillFolder.parent != targetParentDirectory) {
        // The takeIf guard stops the source itself from being chosen for deletion. Any other
        // same-named folder is removed as a whole, so files found only in the old copy do not
        // survive.
        val destFolder =
          targetParentDirectory.findChild(skillFolder.name)?.takeIf { it != skillFolder }
        destFolder?.delete(this)

        VfsUtil.copy(this, skillFolder, targetParentDirectory)
      }
    }
  }

  /**
   * Moving within one scope does nothing.
   */
  override suspend fun moveSkill(skillName: String, sourceScope: ConfigScope, targetScope: ConfigScope) {
    if (sourceScope == targetScope) return

    if (sourceScope == IDE || targetScope == IDE)
      throw IllegalArgumentException("Cannot move bundled skills to or from IDE scope.")

    // Only the first instance that matches both name and source scope is moved.
    val skill =
      skillRegistry.getAllSkillInstances().find {
        it.frontmatter.name == skillName && it.source?.scope == sourceScope
      } ?: throw IllegalArgumentException("Skill '$skillName' not found in source scope $sourceScope.")

    if (skill.source?.folder == BUILT_IN)
      throw IllegalArgumentException("Cannot move built-in skill '$skillName'.")

    val skillSourcePath = getSkillSourcePath(skill)
    // The source folder is kept in the target scope. A null folder falls back to the default
    // folder in getTargetParentPath.
    installSkill(skillSourcePath, targetScope, skill.source?.folder)
    // Uninstall runs only after the copy succeeds, so a failed install leaves the skill in its
    // source scope. Only the moved instance is removed, so other instances of this name in the
    // source scope are kept.
    uninstallSkillInstance(skill)
  }

  /**
   * A null folder matches instances in any folder of the scope.
   */
  override suspend fun uninstallSkill(skillName: String, scope: ConfigScope, folder: SkillFolder?) {
    if (scope == IDE)
      throw IllegalArgumentException("Cannot uninstall bundled skill '$skillName' from IDE scope.")

    // De-duplicating by location avoids deleting the same file twice when the registry lists it
    // more than once.
    val skills =
      skillRegistry.getAllSkillInstances()
        .filter { it.frontmatter.name == skillName && it.source?.scope == scope && (folder == null || it.source?.folder == folder) }
        .distinctBy { it.location }

    if (skills.isEmpty())
      throw IllegalArgumentException("Skill '$skillName' not found in scope $scope.")

    // Every match is checked before anything is deleted, so a mix that includes a built-in
    // instance deletes nothing.
    if (skills.any { it.source?.folder == BUILT_IN })
      throw IllegalArgumentException("Cannot uninstall built-in skill '$skillName'.")

    skills.forEach { uninstallSkillInstance(it) }
  }

  /**
   * A SKILL.md loose in a root search directory is deleted alone. Otherwise its whole parent
   * directory is deleted, including any other files in it.
   */
  private suspend fun uninstallSkillInstance(skill: Skill) {
    val skillDir =
      skill.location.parent
        ?: throw IllegalArgumentException("Skill location parent directory is missing for '${skill.frontmatter.name}'.")
    if (isRootSkillSearchDir(skillDir)) {
      val skillVirtualFile =
        readAction {
          val skillNioPath = skill.location
          VfsUtil.findFile(skillNioPath, true)
        } ?: throw IllegalArgumentException("Skill file not found at '${skill.location}'.")
      writeAction { skillVirtualFile.delete(this) }
    } else {
      val skillVirtualFile =
        readAction {
          VfsUtil.findFile(skillDir, true)
        } ?: throw IllegalArgumentException("Skill directory not found at '$skillDir'.")
      if (!skillVirtualFile.isValid) throw IllegalArgumentException("Skill directory '$skillDir' is not valid.")
      writeAction { skillVirtualFile.delete(this) }
    }
  }

  /**
   * The result goes to installSkill, so a subfolder is copied as a folder, while a loose file is
   * parsed again for its name.
   */
  private fun getSkillSourcePath(skill: Skill): Path {
    val skillParentPath = skill.location.parent
    return if (skillParentPath != null && !isRootSkillSearchDir(skillParentPath)) {
      // Return the skill subfolder (e.g. /a/b/skills/myskill instead of /a/b/skills).
      skillParentPath
    } else {
      // Fallback: Return the SKILL.md file path itself if it is loose in a root folder or has no parent.
      skill.location
    }
  }

  /**
   * Root directories are the home and project paths plus each SEARCH_SUB_DIRS entry under both,
   * all absolute and normalized so that differently spelled paths compare equal. For example, with
   * project /p and a sub dir "s", both /p and /p/s count as roots but /p/s/foo does not.
   */
  private fun isRootSkillSearchDir(dir: Path): Boolean {
    val homePath = SkillPaths.getHomePath(environmentOverride)?.toAbsolutePath()?.normalize()
    val projectPath = SkillPaths.getProjectPath(project, environmentOverride).toAbsolutePath().normalize()
    val absoluteDir = dir.toAbsolutePath().normalize()
    val rootSearchDirs =
      SkillPaths.SEARCH_SUB_DIRS.flatMap { subDir ->
        listOfNotNull(homePath?.resolve(subDir)?.normalize(), projectPath.resolve(subDir).normalize())
      } + listOfNotNull(homePath, projectPath)
    // A null home path leaves only the project entries. A directory with no parent, such as the
    // file system root, also counts as a root.
    return absoluteDir in rootSearchDirs || absoluteDir.parent == null
  }

  private fun getTargetParentPath(targetScope: ConfigScope, targetFolder: SkillFolder?): Path? {
    // A folder whose path is null falls back to the default folder. If that is null too, null is
    // returned, and installSkill turns it into an IllegalArgumentException.
    val path = targetFolder?.path ?: SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path ?: return null
    return when (targetScope) {
      ConfigScope.USER_HOME -> SkillPaths.getHomePath(environmentOverride)?.resolve(path)
      ConfigScope.PROJECT_ROOT -> SkillPaths.getProjectPath(project, environmentOverride).resolve(path)
      else -> null
    }
  }
}
