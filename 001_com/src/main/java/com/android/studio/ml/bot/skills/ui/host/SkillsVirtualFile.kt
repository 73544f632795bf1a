/*
 * In-memory file named Skills whose instances all compare equal, so any instance matches an open
 * one.
 */
package com.android.studio.ml.bot.skills.ui.host

import com.intellij.testFramework.LightVirtualFile

class SkillsVirtualFile : LightVirtualFile("Skills") {
  override fun equals(other: Any?): Boolean = other is SkillsVirtualFile

  override fun hashCode(): Int = javaClass.hashCode()
}
