// Stand-in for the platform's external-system data keys (com.intellij.openapi.externalSystem.model.ProjectKeys):
// the key of a Gradle project's test tasks.
package com.intellij.openapi.externalSystem.model

/** A Gradle test task and the source folders it runs. */
class TestData(val testTaskName: String, val sourceFolders: Set<String>)

class Key<T>

object ProjectKeys {
  @JvmField val TEST = Key<TestData>()
}
