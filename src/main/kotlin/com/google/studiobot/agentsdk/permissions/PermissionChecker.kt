package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project

/** Decides whether an agent of [project] may do what a tool call asks. */
class PermissionChecker(val project: Project)
