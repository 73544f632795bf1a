package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.project.Project
import com.intellij.psi.search.EverythingGlobalScope

/** A scope of every file, of the project and outside it, to name files uniquely among all of them. */
class UniversalSearchScope(project: Project) : EverythingGlobalScope(project)
