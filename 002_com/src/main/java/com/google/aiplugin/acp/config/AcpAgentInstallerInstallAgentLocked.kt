/*
 * Installs an ACP agent from a registry entry while holding the installer mutex, choosing by
 * distribution kind in the order npx, uvx, then binary archive, and otherwise falling back to
 * toAcpAgentConfig. The npx and uvx cases return a launcher command config. The binary case
 * downloads the archive to a temp file, checks its SHA-256 and unpacks it into a temp directory.
 * It then stamps the version there, clears the target directory and copies the tree over. It marks
 * the binaries executable and returns the executable's absolute path. Temp files are removed in
 * finally whatever the outcome.
 */
package com.google.aiplugin.acp.config

import com.google.aiplugin.agents.npx.NodeRuntimeManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.io.HttpRequests

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.writeText
import kotlin.text.Charsets

import kotlinx.coroutines.sync.withLock

internal suspend fun AcpAgentInstaller.installAgentLocked(
  entry: AcpRegistryEntry,
  progressIndicator: ProgressIndicator?,
): LocalAcpAgentConfig = mutex.withLock {
  val dist = entry.distribution

  // An entry with both npx and uvx distributions always resolves to npx, because this return comes
  // first.
  dist?.npx?.let { npx ->
    val args = listOf("-y", npx.pkg) + npx.args

    // Make sure the npx runtime is provisioned before handing out the config
    NodeRuntimeManager.getInstance().getOrProvisionLatestNpxPath(progressIndicator)

    downloadIconIntoBaseDir(entry)

    return@withLock LocalAcpAgentConfig(
      name = "npx",
      args = args,
      env = npx.env,
      version = entry.version,
    )
  }

  dist?.uvx?.let { uvx ->
    val args = listOf(uvx.pkg) + uvx.args

    downloadIconIntoBaseDir(entry)

    return@withLock LocalAcpAgentConfig(
      name = "uvx",
      args = args,
      env = uvx.env,
      version = entry.version,
    )
  }

  val binaryMap = dist?.binary
  // A null or empty binary map skips to the fallback at the end.
  if (!binaryMap.isNullOrEmpty()) {
    // If no target matches this OS and architecture, error throws IllegalStateException and the
    // install fails.
    val resolved = resolveBinaryTarget(binaryMap)
      ?: error("No compatible binary target distribution found for current OS/architecture")
    val (archKey, target) = resolved

    // Each agent id and architecture key gets its own install directory.
    val targetDir = getAgentBinaryDir(entry.id, archKey)
    if (!Files.exists(targetDir)) {
      Files.createDirectories(targetDir)
    }

    val archiveUrl = target.archive
    // These are nullable so that finally deletes only what was created before a failure.
    var tempArchiveFile: Path? = null
    var tempExtractDir: Path? = null

    try {
      // 1. Create a temporary file for downloading the archive
      tempArchiveFile = Files.createTempFile("acp_agent_", "_download")

      // 2. Create a temporary directory for extracting the archive
      tempExtractDir = Files.createTempDirectory("acp_extract_")

      progressIndicator?.text = "Downloading ${entry.name}..."
      HttpRequests
        .request(archiveUrl)
        .saveToFile(tempArchiveFile, progressIndicator)

      val expectedSha256 = target.sha256
      // The checksum is checked only when the registry supplies one. The comparison ignores case,
      // and the expected value is trimmed.
      if (!expectedSha256.isNullOrBlank()) {
        val actualSha256 = computeSha256(tempArchiveFile)
        if (!actualSha256.equals(expectedSha256.trim(), ignoreCase = true)) {
          error("SHA-256 checksum mismatch for ${entry.name}: expected ${target.sha256}, got $actualSha256")
        }
      }

      progressIndicator?.text = "Extracting ${entry.name}..."
      unpackArchive(
        archivePath = tempArchiveFile,
        archiveUrl = archiveUrl,
        targetDir = tempExtractDir,
        targetBinaryName = target.cmd,
      )

      // 3. Verify extracted executable exists in temp dir
      val extractedBinaryPath = AcpAgentInstaller.findExecutableInDir(tempExtractDir, target.cmd)
      if (!Files.isRegularFile(extractedBinaryPath)) {
        error("Binary executable '${target.cmd}' not found in $tempExtractDir after extraction")
      }
      // setExecutable(true, true) sets the owner's execute bit only.
      extractedBinaryPath.toFile().setExecutable(true, true)

      // 4. Save version stamp and downloaded icon inside extracted tree
      //    (written into the temp dir so they are copied along with the rest)
      tempExtractDir.resolve("VERSION.txt").writeText(
        "${entry.version ?: "1.0.0"}\n${target.sha256 ?: ""}",
        Charsets.UTF_8,
      )
      if (isRemoteIcon(entry.icon)) {
        AcpAgentInstaller.downloadAndStoreIcon(entry, tempExtractDir)
      }

      // 5. Remove old installation directory
      prepareCleanTargetDir(targetDir)

      // 6. Copy temp extracted tree into targetDir (preserving symlinks)
      NodeRuntimeManager.copyDirPreservingSymlinks(tempExtractDir, targetDir)

      // Set executable permissions on binary files in the final directory
      try {
        // Names ending in .txt or .json, or starting with icon__, are skipped so version stamps
        // and icons stay non-executable. A failure here is only logged.
        Files.walk(targetDir).use { stream ->
          stream
            .filter { path ->
              // Only consider files that are not intended to be config / metadata files
              val name = path.fileName?.toString() ?: ""
              !name.endsWith(".txt") &&
                !name.endsWith(".json") &&
                !name.startsWith("icon__") &&
                Files.isRegularFile(path)
            }
            .forEach { file ->
              file.toFile().setExecutable(true, true)
            }
        }
      } catch (e: Exception) {
        LOG.warn("Failed to set executable permissions on extracted files in $targetDir", e)
      }

      // 7. Re-locate binary inside final directory
      val finalExecPath = AcpAgentInstaller.findExecutableInDir(targetDir, target.cmd)
      finalExecPath.toFile().setExecutable(true, true)

      // Unlike the npx and uvx configs, this one carries a null version.
      return@withLock LocalAcpAgentConfig(
        name = finalExecPath.toAbsolutePath().toString(),
        args = target.args,
        env = target.env,
        version = null,
      )
    } finally {
      // cleanup temporary files and dirs
      tempArchiveFile?.let {
        try {
          // Deletion errors are swallowed so they do not replace the method's result or its
          // original exception.
          Files.deleteIfExists(it)
        } catch (e: Exception) {
          // Best-effort cleanup
        }
      }
      tempExtractDir?.let { deleteRecursivelyQuietly(it) }
    }
  }

  // This fallback is reached when no distribution kind applied, including when the distribution is
  // null.
  return@withLock toAcpAgentConfig(entry)
}
