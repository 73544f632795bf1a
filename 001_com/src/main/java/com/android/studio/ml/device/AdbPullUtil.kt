package com.android.studio.ml.device

import com.android.adblib.AdbDeviceSyncServices
import com.android.adblib.AdbSession
import com.android.adblib.isError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.toList

object AdbPullUtil {

  /**
   * Pulls a file or directory from the device to the local machine.
   * @param session The [AdbSession] to use.
   * @param syncServices [AdbDeviceSyncServices] instance for the target device.
   * @param remotePath The absolute path of the file or directory on the device.
   * @param localPath The local path where the file/directory will be saved.
   * @return The local paths of the pulled files. For a directory, only its regular files are
   *   pulled; an empty list is returned if [remotePath] is neither a file nor a directory.
   */
  suspend fun pull(
    session: AdbSession,
    syncServices: AdbDeviceSyncServices,
    remotePath: String,
    localPath: Path,
  ): List<Path> {
    val stat =
      syncServices.stat(remotePath) ?: throw IOException("File not found: $remotePath")
    if (stat.isError) {
      throw IOException("Error accessing $remotePath")
    }

    if (stat.remoteFileMode.isRegularFile) {
      // It is a file
      return listOf(pullFile(session, syncServices, remotePath, localPath))
    } else if (stat.remoteFileMode.isDirectory) {
      // It is a directory. List its content and pull each regular file.
      // Subdirectories are not descended into.
      val entries = syncServices.list(remotePath).toList()
      val pulledPaths = mutableListOf<Path>()
      for (entry in entries) {
        if (entry.fileStat.remoteFileMode.isRegularFile) {
          // The remote path is joined with "/" as a string because it is a device path, not a
          // local Path.
          val entryRemotePath = "$remotePath/${entry.fileName}"
          val entryLocalPath = resolveEntry(localPath, entry.fileName)
          pulledPaths.add(pullFile(session, syncServices, entryRemotePath, entryLocalPath))
        }
      }
      return pulledPaths
    }

    // Neither a regular file nor a directory: nothing to pull.
    return emptyList()
  }

  /**
   * Resolves a directory entry name against [localDir], requiring the result to stay inside it.
   */
  private fun resolveEntry(localDir: Path, fileName: String): Path {
    val resolved = localDir.resolve(fileName)
    val base = localDir.toAbsolutePath().normalize()
    val target = resolved.toAbsolutePath().normalize()
    // Entry names come from the device, so a name like "../x" or an absolute name would resolve
    // outside localDir and is rejected. A name of "." or an empty name normalizes to localDir
    // itself and is rejected too.
    if (!target.startsWith(base) || target == base) {
      throw IOException("Invalid file name: $fileName")
    }
    return resolved
  }

  /**
   * Pulls a single file.
   */
  private suspend fun pullFile(
    session: AdbSession,
    syncServices: AdbDeviceSyncServices,
    remotePath: String,
    localPath: Path,
  ): Path {
    // An existing local directory means the file keeps its remote name inside it. Any other path
    // is used as the target file itself.
    val finalLocalPath =
      if (Files.isDirectory(localPath)) {
        // If localPath is a directory, use the remote file's name.
        localPath.resolve(Paths.get(remotePath).fileName.toString())
      } else {
        localPath
      }

    // `use` closes the local channel even when recv throws.
    session.channelFactory.createFile(finalLocalPath).use { outChannel ->
              syncServices.recv(remotePath, outChannel, null)
            }
    return finalLocalPath
  }
}
