// Stand-in for the IntelliJ Platform's @Service annotation. The core jar holds a copy stripped of
// its members; the plug-in's files pass a level (@Service(Service.Level.PROJECT)), so this copy,
// first on the class path, keeps it. The core's MockApplication and the stand-in host create light
// services by it on first use.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}
