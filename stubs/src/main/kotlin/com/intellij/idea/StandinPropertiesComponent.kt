// Stand-in for the IDE's stored properties (PropertiesComponent of the application and of each project):
// name-value pairs kept for the session.
package com.intellij.idea

import com.intellij.ide.util.PropertiesComponent
import java.util.concurrent.ConcurrentHashMap

/**
 * Values live only in memory for the session, while the IDE's are saved and restored across
 * restarts.
 */
class StandinPropertiesComponent : PropertiesComponent() {
  private val values = ConcurrentHashMap<String, String>()

  override fun getValue(name: String): String? = values[name]

  override fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values[name] = value
  }
}
