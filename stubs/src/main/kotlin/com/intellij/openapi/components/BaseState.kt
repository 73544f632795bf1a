// Stand-in for the IntelliJ Platform's BaseState and SimplePersistentStateComponent
// (com.intellij.openapi.components): a settings bean whose properties are declared with delegates,
// and a service that keeps one such bean as its persistent state.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  /**
   * Setting a value counts no modification, unlike the platform's BaseState, whose property
   * setters raise its modification count on each change.
   */
  private class Value<V>(var value: V) : ReadWriteProperty<BaseState, V> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): V = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: V) {
      this.value = value
    }
  }

  protected fun <V> property(defaultValue: V): ReadWriteProperty<BaseState, V> = Value(defaultValue)

  /** A property whose values that [isDefault] accepts count as unset. */
  protected fun <V> property(defaultValue: V, isDefault: (V) -> Boolean): ReadWriteProperty<BaseState, V> = Value(defaultValue)

  protected fun <V> property(): ReadWriteProperty<BaseState, V?> = Value(null)

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = Value(defaultValue)

  protected fun <E : Enum<E>> enum(defaultValue: E? = null): ReadWriteProperty<BaseState, E?> = Value(defaultValue)

  protected fun <E> list(): ReadWriteProperty<BaseState, MutableList<E>> = Value(mutableListOf())

  protected fun <K, V> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = Value(mutableMapOf())

  protected fun stringSet(): ReadWriteProperty<BaseState, MutableSet<String>> = Value(mutableSetOf())

  /** Marks a change made inside a property's value; the stand-in's store saves every state anyway. */
  protected fun incrementModificationCount() {}
}

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile private var current: T = initialState

  final override fun getState(): T = current

  override fun loadState(state: T) {
    current = state
  }
}
