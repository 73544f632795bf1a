package com.android.studio.ml.bot.ui.compose

import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.IconLoader
import com.intellij.psi.PsiFileSystemItem
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The icon of the file type that [fileName] has; a folder's icon for a directory. */
fun resolveFileIconByName(fileName: String, isDirectory: Boolean = false): Icon? =
  if (isDirectory) com.intellij.icons.AllIcons.Nodes.Folder else FileTypeRegistry.getInstance().getFileTypeByFileName(fileName).icon

/** The key of an icon loaded from the class path, found through [contextClass]; null for another icon. */
fun Icon.toKeyedIconOrNull(contextClass: Class<*>): KeyedIcon? =
  (this as? IconLoader.SvgOrImageIcon)?.path?.removePrefix("/")?.let { KeyedIcon(IntelliJIconKey(it, it, contextClass)) }

/** The icon of [item]: a folder's, or its file type's. */
fun getKeyedIconOrNull(item: PsiFileSystemItem): KeyedIcon? =
  if (item.isDirectory) KeyedIcon(AllIconsKeys.Nodes.Folder)
  else resolveFileIconByName(item.name)?.toKeyedIconOrNull(KeyedIcon::class.java)
