// Stand-in for the platform's project closing topic (com.intellij.openapi.project.ProjectCloseListener):
// the stand-in host publishes it on the application's message bus before it saves a closing project.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

interface ProjectCloseListener {
  fun projectClosingBeforeSave(project: Project) {}

  companion object {
    @JvmField val TOPIC: Topic<ProjectCloseListener> = Topic(ProjectCloseListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
