// Stand-in for the platform's ApplicationInitializedListener: the stand-in host runs each one
// registered as `applicationInitializedListener` once the application is set up.
package com.intellij.ide

interface ApplicationInitializedListener {
  suspend fun execute()
}
