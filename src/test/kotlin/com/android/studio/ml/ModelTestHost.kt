/*
 * Builds a fresh environment for each test: a StandinModelServer serving the given model names,
 * with its address published in the sml.backend.address system property, and a StandinHost over a
 * temporary project folder and config folder. Tests call saveLocalProvider to write provider
 * settings and announce the change, then awaitModels to poll until the registered providers catch
 * up. close disposes the host before stopping the server. waitFor is a general polling helper with
 * a longer time limit.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.intellij.idea.StandinHost
import com.intellij.idea.StandinModelServer
import com.intellij.idea.StandinStateStore
import java.nio.file.Files
import java.nio.file.Path

/** A stand-in host on a new project and config folder, with a stand-in model server serving [models]. */
class ModelTestHost(
  models: List<String> = listOf("alpha", "beta"),
  val configDir: Path = Files.createTempDirectory("config"),
  projectDir: Path = Files.createTempDirectory("project"),
) : AutoCloseable {
  /**
   * Property initializers run in declaration order, so the backend address is set before the host
   * on the next line is built.
   */
  val server = StandinModelServer(0, models).also { System.setProperty("sml.backend.address", it.backendAddress) }
  val host = StandinHost(projectDir, StandinStateStore(configDir))

  /** Saves one local provider on the server's port with [enabled] of its models enabled, as the settings page does. */
  fun saveLocalProvider(enabled: Set<String>, port: String = server.port.toString()) {
    // Every served model is listed and only the named ones are enabled; with models alpha and beta
    // and enabled {alpha}, alpha is saved enabled and beta disabled.
    val models = server.models.map { ModelDetails(name = it, identifier = it, enabled = it in enabled) }
    ModelDataStateManager.getInstance().saveState(
      listOf(ProviderDetails("Local", ProviderType.LOCAL, models.toMutableList(), providerData = ProviderData.LocalProviderData(port)))
    )
    // Listeners learn of the saved state through this notification, and awaitModels then polls for
    // its effect.
    StudioBotSettingsNotificationService.getInstance().notifySettingsChanged()
  }

  /** Waits until the registered providers offer [count] models. */
  fun awaitModels(count: Int) {
    val deadline = System.currentTimeMillis() + 10_000
    // Waits for an exact count: a count above the expected one keeps polling too, and fails once
    // the 10-second deadline passes.
    while (ModelApiProvider.getModels().size != count) {
      check(System.currentTimeMillis() < deadline) { "Expected $count models, have ${ModelApiProvider.getModels().size}" }
      Thread.sleep(20)
    }
  }

  override fun close() {
    host.dispose()
    server.close()
  }
}

/** Waits up to a minute for [condition], failing with [what] if it never holds. */
fun waitFor(what: String, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 60_000
  // The condition is evaluated at least once and then every 20 ms; check throws
  // IllegalStateException with the message when a minute has passed.
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
    Thread.sleep(20)
  }
}
