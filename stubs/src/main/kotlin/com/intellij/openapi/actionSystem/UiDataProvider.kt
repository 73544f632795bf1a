// Stand-in for the platform's component data providers (com.intellij.openapi.actionSystem.UiDataProvider,
// DataSink): a component that puts data into the data context of actions performed in it.
package com.intellij.openapi.actionSystem

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

/** Receives the data a component offers. */
interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
}

fun interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)

  companion object {
    /** [component] in a panel that offers what [provider] puts into the sink. */
    @JvmStatic
    fun wrapComponent(component: JComponent, provider: UiDataProvider): JComponent =
      object : JPanel(BorderLayout()), UiDataProvider by provider {}.apply { add(component, BorderLayout.CENTER) }

    /** The data of the providers around [component], the innermost first. */
    @JvmStatic
    fun dataOf(component: Component?, dataId: String): Any? {
      var c = component
      while (c != null) {
        if (c is UiDataProvider) {
          var found: Any? = null
          c.uiDataSnapshot(object : DataSink {
            override fun <T : Any> set(key: DataKey<T>, data: T?) {
              if (key.name == dataId && data != null && found == null) found = data
            }
          })
          if (found != null) return found
        }
        c = c.parent
      }
      return null
    }
  }
}
