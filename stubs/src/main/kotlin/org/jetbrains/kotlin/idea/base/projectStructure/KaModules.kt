// Stand-in for the Kotlin IDE plug-in's analysis modules (org.jetbrains.kotlin.idea.base.projectStructure).
package org.jetbrains.kotlin.idea.base.projectStructure

import com.intellij.openapi.module.Module
import org.jetbrains.kotlin.analysis.api.projectStructure.KaSourceModule

fun Module.toKaSourceModuleForProduction(): KaSourceModule? = KaSourceModule(this)
