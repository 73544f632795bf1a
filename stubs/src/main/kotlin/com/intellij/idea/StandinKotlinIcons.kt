// Stand-in for the Kotlin IDE plug-in's icons of Kotlin files (org.jetbrains.kotlin.idea.KotlinIconProviderService):
// the compiler's own answers none, and the file type's icon must not be missing.
package com.intellij.idea

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon
import org.jetbrains.kotlin.idea.KotlinIconProviderService

class StandinKotlinIcons : KotlinIconProviderService() {
  private val icon: Icon = IconLoader.getIcon("/icons/allicons/fileTypes/kotlin.svg", StandinKotlinIcons::class.java)

  override fun getFileIcon(): Icon = icon

  override fun getBuiltInFileIcon(): Icon = icon
}
