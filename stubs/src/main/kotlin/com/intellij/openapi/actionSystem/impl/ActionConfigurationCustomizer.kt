// Stand-in for the platform's action customizers (com.intellij.openapi.actionSystem.impl): extensions that change the
// registered actions and groups once the host has read them.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionManager

interface ActionConfigurationCustomizer {
  fun customize(actionManager: ActionManager)
}
