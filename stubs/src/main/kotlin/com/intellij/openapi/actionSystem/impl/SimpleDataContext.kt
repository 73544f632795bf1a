// Stand-in for the platform's SimpleDataContext: a data context of given values over a parent context.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

object SimpleDataContext {
  @JvmStatic fun builder() = Builder()

  class Builder {
    private var parent: DataContext = DataContext.EMPTY_CONTEXT
    private val values = mutableMapOf<String, Any?>()

    fun setParent(parent: DataContext?) = apply { this.parent = parent ?: DataContext.EMPTY_CONTEXT }

    fun <T> add(key: DataKey<T>, value: T?) = apply { values[key.name] = value }

    fun build(): DataContext = DataContext { id -> if (id in values) values[id] else parent.getData(id) }
  }
}
