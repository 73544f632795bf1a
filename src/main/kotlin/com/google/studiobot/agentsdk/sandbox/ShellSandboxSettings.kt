/*
 * Persists one application-wide flag, whether shell commands run sandboxed, in
 * android_studio_shell_sandbox.xml; isSandboxEnabled reads and writes the stored state directly.
 */
package com.google.studiobot.agentsdk.sandbox

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/** Whether the agent's shell commands are to run in a sandbox (kept; no sandbox exists yet). */
@Service
@State(name = "ShellSandboxSettings", storages = [Storage("android_studio_shell_sandbox.xml")])
class ShellSandboxSettings : SimplePersistentStateComponent<ShellSandboxSettings.Settings>(Settings()) {
  var isSandboxEnabled: Boolean
    get() = state.sandboxEnabled
    set(value) {
      state.sandboxEnabled = value
    }

  class Settings : BaseState() {
    /**
     * Off by default, which is also what a missing settings file gives.
     */
    var sandboxEnabled by property(false)
  }

  companion object {
    fun getInstance(): ShellSandboxSettings = service()
  }
}
