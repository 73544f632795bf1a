// Stand-in for the Kotlin analysis API's module context of a file (org.jetbrains.kotlin.analysis.api.projectStructure):
// the module an in-memory Kotlin file is analysed in, kept on the file.
package org.jetbrains.kotlin.analysis.api.projectStructure

import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key
import org.jetbrains.kotlin.psi.KtFile

/**
 * A Module wrapper here, whereas the Analysis API's KaSourceModule is an interface.
 */
class KaSourceModule(val module: Module)

private val CONTEXT_MODULE = Key.create<KaSourceModule>("kaContextModule")

fun KtFile.setContextModule(module: KaSourceModule) = putUserData(CONTEXT_MODULE, module)
