// Stand-in for the Android IDE's file conversions (com.android.tools.idea.util.toIoFile).
package com.android.tools.idea.util

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun VirtualFile.toIoFile(): File = File(path)
