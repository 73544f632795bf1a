/*
 * Installs, moves and uninstalls skills on disk for one project, and toggles a skill's enabled
 * flag through SkillsSettings. An install picks a target directory from the scope and folder,
 * parses the source SKILL.md to reject invalid skills, then copies the file or folder inside a
 * write action. A move reuses the install path and afterwards uninstalls the source instance. An
 * uninstall finds instances in the project's SkillRegistry and deletes either the lone file, when
 * it sits directly in a search root, or the whole skill folder. Other exceptions are rewrapped as
 * permission or network skill exceptions when isPermissionError or isNetworkError report them,
 * while SkillOperationException values pass through unchanged.
 */
package com.android.studio.ml.bot.skills.ui.controller

import com.android.studio.ml.bot.skills.catalog.CatalogId
import com.android.studio.ml.bot.skills.catalog.SkillCatalogProvider
import com.google.studiobot.agentsdk.config.ConfigProjectEnvironment
import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillPaths
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.skills.SkillsSettings
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.systemIndependentPath
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Default [SkillsManager] implementation that coordinates skill operations.
 */
class SkillsManagerImpl
@JvmOverloads
constructor(
  private val project: Project,
  private val environmentOverride: ConfigProjectEnvironment? = null,
) : SkillsManager {

  // The registry is looked up from the project on each access instead of being cached in a field.
  private val skillRegistry: SkillRegistry
    get() = SkillRegistry.getInstance(project)

  override fun setSkillEnabled(skillName: String, enabled: Boolean) {
    // The flag is keyed only by skill name, so the same name in different scopes or folders shares
    // one setting.
    SkillsSettings.getInstance().setSkillEnabled(skillName, enabled)
  }

  override suspend fun installSkill(
    sourcePath: Path,
    targetScope: ConfigScope,
    targetFolder: SkillFolder?,
  ) {
    // IDE scope is rejected before any path resolution.
    if (targetScope == ConfigScope.IDE) {
      throw IllegalArgumentException("Cannot install skills directly into IDE scope.")
    }

    // The result is null for scopes other than USER_HOME and PROJECT_ROOT, and also when the home
    // path cannot be resolved.
    val targetParentPath =
      getTargetParentPath(targetScope, targetFolder)
        ?: throw IllegalArgumentException(
          "Scope '$targetScope' is not supported for skill installation."
        )

    // fileName is null for a bare root path, so the full path string is used in messages instead.
    val sourceFileName = sourcePath.fileName?.toString() ?: sourcePath.toString()
    // Only an existing target is checked here; a missing parent directory is created later inside
    // the write action.
    checkWritable(targetParentPath, sourceFileName)

    val sourceFile =
      LocalFileSystem.getInstance().refreshAndFindFileByNioFile(sourcePath)
        ?: throw SkillNotFoundException(sourceFileName, sourcePath.toString())
    // A synchronous, recursive refresh makes a folder's children match the disk before SKILL.md is
    // looked up inside it.
    sourceFile.refresh(false, true)

    if (!sourceFile.isValid) {
      throw SkillNotFoundException(sourceFileName, sourcePath.toString())
    }

    try {
      // A directory is copied whole; any other file must itself be SKILL.md.
      if (sourceFile.isDirectory) {
        installSkillFolder(sourceFile, targetParentPath)
      } else {
        installSkillFile(sourceFile, targetParentPath)
      }
    } catch (e: SkillOperationException) {
      throw e
    } catch (e: Exception) {
      if (e.isPermissionError()) {
        throw SkillPermissionException(
          skillName = sourceFile.name,
          location = targetScope.name,
          cause = e,
        )
      }
      throw e
    }
  }

  override suspend fun installCatalogSkill(
    skillName: String,
    catalogId: CatalogId,
    targetScope: ConfigScope,
  ) {
    // The first registered provider whose catalogId matches is used.
    val provider =
      SkillCatalogProvider.EP_NAME.extensionList.find { it.catalogId == catalogId }
        ?: throw SkillCatalogException(
          skillName,
          IllegalStateException("No catalog provider found for catalog '$catalogId'."),
        )

    try {
      provider.installCatalogSkill(project, skillName, targetScope)
    } catch (e: SkillOperationException) {
      throw e
    } catch (e: Exception) {
      // Network classification is checked first, so an exception that matches both kinds becomes a
      // SkillNetworkException.
      if (e.isNetworkError()) {
        throw SkillNetworkException(skillName, e)
      }
      if (e.isPermissionError()) {
        throw SkillPermissionException(
          skillName = skillName,
          location = targetScope.name,
          cause = e,
        )
      }
      throw e
    }
  }

  private suspend fun installSkillFile(skillFile: VirtualFile, targetParentPath: Path) {
    // The name must match SKILL.md exactly, including case.
    if (skillFile.name != "SKILL.md") {
      throw SkillParsingException(
        filePath = skillFile.path,
        reason = "File '${skillFile.name}' is not a valid skill file. Expected SKILL.md.",
      )
    }

    // The destination folder is named after the frontmatter name, not the source's parent. For
    // example, /tmp/a/SKILL.md declaring name "lint" lands at <target>/lint/SKILL.md.
    val skillName = parseSkillFile(skillFile).frontmatter.name

    writeAction {
      val targetParentDirectory =
        VfsUtil.createDirectoryIfMissing(targetParentPath.systemIndependentPath)
          ?: throw IOException("Failed to create target parent directory: $targetParentPath")

      // An existing folder is reused, and other files already in it are kept.
      var destDir = targetParentDirectory.findChild(skillName)
      if (destDir == null) {
        destDir = targetParentDirectory.createChildDirectory(this, skillName)
      }

      val existingSkillFile = destDir.findChild("SKILL.md")
      // If the source already is the installed file, nothing is done. Otherwise the old SKILL.md
      // is deleted first so the copy takes its place.
      if (existingSkillFile != skillFile) {
        existingSkillFile?.delete(this)
        VfsUtil.copy(this, skillFile, destDir)
      }
    }
  }

  private suspend fun installSkillFolder(skillFolder: VirtualFile, targetParentPath: Path) {
    // The VFS child lookup runs under a read action.
    val skillFile =
      readAction { skillFolder.findChild("SKILL.md") }
        ?: throw SkillParsingException(
          filePath = skillFolder.path,
          reason = "No SKILL.md found in '${skillFolder.path}'.",
        )

    // The parsed skill is discarded; parsing only rejects an invalid folder before anything is
    // copied.
    parseSkillFile(skillFile)

    writeAction {
      val targetParentDirectory =
        VfsUtil.createDirectoryIfMissing(targetParentPath.systemIndependentPath)
          ?: throw IOException("Failed to create target parent directory: $targetParentPath")

      // When the folder already sits in the target parent, copying would delete and copy it onto
      // itself, so the write action ends early.
      if (skillFolder.parent == targetParentDirectory) {
        return@writeAction
      }

      // The target is named after the source folder, not the frontmatter name, and any existing
      // folder with that name is replaced as a whole.
      val existingTarget = targetParentDirectory.findChild(skillFolder.name)
      if (existingTarget != null && existingTarget != skillFolder) {
        existingTarget.delete(this)
      }
      VfsUtil.copy(this, skillFolder, targetParentDirectory)
    }
  }

  private suspend fun parseSkillFile(skillFile: VirtualFile): Skill {
    return when (val parseResult = SkillParser.parse(skillFile)) {
      is SkillParsingResult.Success -> parseResult.skill
      is SkillParsingResult.Error ->
        throw SkillParsingException(filePath = skillFile.path, reason = parseResult.message)
    }
  }

  override suspend fun moveSkill(skillName: String, sourceScope: ConfigScope, targetScope: ConfigScope) {
    // Moving within the same scope is a no-op.
    if (sourceScope == targetScope) return
    if (sourceScope == ConfigScope.IDE || targetScope == ConfigScope.IDE) {
      throw IllegalArgumentException("Cannot move bundled skills to or from IDE scope.")
    }

    // If several instances match in the scope, the first one in registry order is moved.
    val skill =
      skillRegistry.getAllSkillInstances().find {
        it.frontmatter.name == skillName && it.source?.scope == sourceScope
      } ?: throw SkillNotFoundException(skillName, "source scope $sourceScope")

    if (skill.source?.folder == SkillFolder.BUILT_IN) {
      throw IllegalArgumentException("Cannot move built-in skill '$skillName'.")
    }

    // The source is the skill's folder, or just its file when that file sits directly in a search
    // root.
    val sourcePath = getSkillSourcePath(skill)
    // Both the source and its parent must be writable, because the source is removed after the
    // copy.
    checkWritable(sourcePath, skillName)
    sourcePath.parent?.let { checkWritable(it, skillName) }

    // The skill keeps the same SkillFolder in the target scope. A null folder falls back to the
    // default folder in getTargetParentPath.
    val originalInstallFolder: SkillFolder? = skill.source?.folder

    try {
      installSkill(sourcePath, targetScope, originalInstallFolder)
    } catch (e: SkillOperationException) {
      throw e
    } catch (e: Exception) {
      if (e.isPermissionError()) {
        throw SkillPermissionException(skillName, targetScope.name, e)
      }
      throw e
    }
    
    // Uninstall runs only after a successful install, so a failed install leaves the source
    // untouched.
    try {
      uninstallSkillInstance(skill)
    } catch (e: SkillOperationException) {
      throw e
    } catch (e: Exception) {
      if (e.isPermissionError()) {
        throw SkillPermissionException(skillName, sourceScope.name, e)
      }
      throw e
    }
  }

  override suspend fun uninstallSkill(
    skillName: String,
    scope: ConfigScope,
    folder: SkillFolder?,
  ) {
    if (scope == ConfigScope.IDE) {
      throw IllegalArgumentException(
        "Cannot uninstall bundled skill '$skillName' from IDE scope."
      )
    }

    // A null folder matches instances in every folder of the scope.
    val skills =
      skillRegistry.getAllSkillInstances().filter {
        it.frontmatter.name == skillName &&
          it.source?.scope == scope &&
          (folder == null || it.source?.folder == folder)
      }
        // Deduplicate skills that have the exact same file location.
        // This prevents attempting deletion twice.
        .distinctBy { it.location }

    if (skills.isEmpty()) {
      throw SkillNotFoundException(skillName, "scope $scope")
    }

    // The whole request is rejected before any deletion if any match is built in.
    if (skills.any { it.source?.folder == SkillFolder.BUILT_IN }) {
      throw IllegalArgumentException("Cannot uninstall built-in skill '$skillName'.")
    }

    // Instances are deleted in order. A failure stops the loop, and earlier deletions stay done.
    for (skill in skills) {
      try {
        uninstallSkillInstance(skill)
      } catch (e: SkillOperationException) {
        throw e
      } catch (e: Exception) {
        if (e.isPermissionError()) {
          throw SkillPermissionException(
            skillName = skillName,
            location = skill.location.parent?.toString() ?: skill.location.toString(),
            cause = e,
          )
        }
        throw e
      }
    }
  }

  private fun checkWritable(path: Path, skillName: String) {
    // Paths that do not exist pass this check; callers detect missing files separately.
    if (Files.exists(path) && !Files.isWritable(path)) {
      throw SkillPermissionException(skillName, path.toString())
    }
  }

  private suspend fun uninstallSkillInstance(skill: Skill) {
    // location is the SKILL.md path, so its parent is the skill's own directory.
    val skillDir =
      skill.location.parent
        ?: throw SkillNotFoundException(skill.frontmatter.name, skill.location.toString())

    // A file lying directly in a search root is deleted on its own, so the root directory itself
    // is never removed.
    if (isRootSkillSearchDir(skillDir)) {
      // Check permissions for deleting the file in root
      checkWritable(skillDir, skill.frontmatter.name)
      
      val skillFile =
        readAction { VfsUtil.findFile(skill.location, true) }
          ?: throw SkillNotFoundException(
            skill.frontmatter.name,
            skill.location.toString(),
          )

      writeAction { skillFile.delete(this) }
      return
    }

    // Check permissions for deleting the folder in the parent directory
    val parent = skillDir.parent
    // Removing a folder changes its parent directory's entries, so the parent must be writable
    // too.
    if (parent != null) {
      checkWritable(parent, skill.frontmatter.name)
    }
    checkWritable(skillDir, skill.frontmatter.name)

    val skillDirectory =
      readAction { VfsUtil.findFile(skillDir, true) }
        ?: throw SkillNotFoundException(skill.frontmatter.name, skillDir.toString())

    // A VFS file that is found but already invalid is treated as missing.
    if (!skillDirectory.isValid) {
      throw SkillNotFoundException(skill.frontmatter.name, skillDir.toString())
    }

    writeAction { skillDirectory.delete(this) }
  }

  private fun getSkillSourcePath(skill: Skill): Path {
    val parentDir = skill.location.parent
    // For example, /p/skills/lint/SKILL.md yields /p/skills/lint, while a SKILL.md directly in a
    // search root yields the file path itself.
    return if (parentDir != null && !isRootSkillSearchDir(parentDir)) {
      parentDir
    } else {
      skill.location
    }
  }

  private fun isRootSkillSearchDir(dir: Path): Boolean {
    // Paths are made absolute and normalized so that equivalent spellings compare equal in
    // contains.
    val userHome = SkillPaths.getHomePath(environmentOverride)?.toAbsolutePath()?.normalize()
    val projectRoot =
      SkillPaths.getProjectPath(project, environmentOverride).toAbsolutePath().normalize()
    val normalizedDir = dir.toAbsolutePath().normalize()

    // For each sub dir s in SEARCH_SUB_DIRS, the roots include home/s and project/s, plus the home
    // and project roots themselves. The home entries drop out when the home path is null.
    val searchRoots =
      SkillPaths.SEARCH_SUB_DIRS.flatMap { subDir ->
        listOfNotNull(
          userHome?.resolve(subDir)?.normalize(),
          projectRoot.resolve(subDir).normalize(),
        )
      } +
        listOfNotNull(
          userHome,
          projectRoot,
        )
    // A filesystem root, whose parent is null, also counts as a search root.
    return searchRoots.contains(normalizedDir) || normalizedDir.parent == null
  }

  private fun getTargetParentPath(targetScope: ConfigScope, targetFolder: SkillFolder?): Path? {
    // An explicit folder's path wins; otherwise the DOT_ANDROID_STUDIO_SKILLS path is used; if
    // both are null, no target can be built.
    val subDir =
      targetFolder?.path ?: SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path ?: return null
    return when (targetScope) {
      // getHomePath can return null here, in which case installSkill reports the scope as
      // unsupported.
      ConfigScope.USER_HOME -> SkillPaths.getHomePath(environmentOverride)?.resolve(subDir)
      ConfigScope.PROJECT_ROOT -> {
        val projectPath = SkillPaths.getProjectPath(project, environmentOverride)
        projectPath.resolve(subDir)
      }
      else -> null
    }
  }
}
