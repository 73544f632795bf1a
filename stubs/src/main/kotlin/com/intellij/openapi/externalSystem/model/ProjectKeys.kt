// Stand-in for the platform's external-system data keys (com.intellij.openapi.externalSystem.model.ProjectKeys):
// the key of a Gradle project's test tasks, and the id of an external build system.
package com.intellij.openapi.externalSystem.model

/** A Gradle test task and the source folders it runs. */
class TestData(val testTaskName: String, val sourceFolders: Set<String>)

/**
 * Unlike the platform's Key, carries no data type.
 */
class Key<T>

object ProjectKeys {
  @JvmField val TEST = Key<TestData>()
}

class ProjectSystemId(val id: String)
