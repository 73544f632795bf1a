/*
 * Caches registry icons under the system path as icon__ followed by the cleaned-up id and the
 * URL's extension. Only remote icons that are not already present are downloaded. Lookups compare
 * the file name without its extension, so a cached icon is found whatever its extension.
 * AcpAgentInstaller uses the same stem for icons it stores and, without the prefix, for agent
 * folders.
 */
package com.google.aiplugin.acp.config

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.io.HttpRequests
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Keeps a copy of each registry agent's icon, so that agents show their icons offline. */
@Service(Service.Level.APP)
class AcpIconService {
  private val cacheDir: Path = Paths.get(PathManager.getSystemPath(), "acp", "icons")

  /** Downloads the icon of [entry] unless it is kept already or is not a remote one. */
  fun cacheRemoteIcon(entry: AcpRegistryEntry) {
    val url = entry.icon?.takeIf(::isRemoteIcon) ?: return
    val target = cachedIconPath(entry.id, url)
    // A file that already exists is kept, whatever URL it came from.
    if (Files.exists(target)) return
    try {
      Files.createDirectories(cacheDir)
      HttpRequests.request(url).saveToFile(target, null)
    } catch (e: IOException) {
      logger<AcpIconService>().info("No icon for ${entry.id} from $url: ${e.message}")
    }
  }

  /** The kept icon of agent [agentId], if any. */
  fun findCachedIcon(agentId: String): Path? =
    Files.list(cacheDir.takeIf { Files.isDirectory(it) } ?: return null).use { files ->
      files.filter { it.fileName.toString().substringBeforeLast('.') == iconFileStem(agentId) }.findFirst().orElse(null)
    }

  private fun cachedIconPath(agentId: String, url: String): Path =
    cacheDir.resolve(iconFileStem(agentId) + "." + url.substringAfterLast('.', "svg").substringBefore('?').take(4))

  companion object {
    fun getInstance(): AcpIconService = service()

    // Anything that is not a letter, digit, dot, underscore or dash becomes an underscore: my
    // agent/v2 gives icon__my_agent_v2.
    fun iconFileStem(agentId: String): String = "icon__" + agentId.replace(Regex("[^A-Za-z0-9._-]"), "_")
  }
}

/** Whether [icon] is fetched over the network rather than read from the plug-in's resources or a file. */
fun isRemoteIcon(icon: String?): Boolean = icon != null && (icon.startsWith("https://") || icon.startsWith("http://"))
