// Stand-in for the IntelliJ Platform's settings pages built with the Kotlin UI DSL
// (com.intellij.openapi.options.BoundSearchableConfigurable): the page's form comes from createPanel(),
// its disposable lives while the form is shown; and pages over a settings object and its form
// (ConfigurableBase with a ConfigurableUi).
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/**
 * helpTopic serves here only as the default id; the platform's BoundSearchableConfigurable also
 * returns it as the page's help topic, which this stub has no method for.
 */
abstract class BoundSearchableConfigurable(private val displayName: String, private val helpTopic: String, private val id: String = helpTopic) :
  SearchableConfigurable {
  var disposable: Disposable? = null
    private set
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getId(): String = id

  override fun getDisplayName(): String = displayName

  override fun createComponent(): JComponent {
    panel?.let { return it }
    disposable = Disposer.newDisposable(displayName)
    return createPanel().also { panel = it }
  }

  override fun isModified(): Boolean = panel?.isModified() == true

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}

/** A settings page's form over settings of type [S]. */
interface ConfigurableUi<S> {
  fun reset(settings: S)

  fun isModified(settings: S): Boolean

  fun apply(settings: S)

  fun getComponent(): JComponent
}

abstract class ConfigurableBase<UI : ConfigurableUi<S>, S>(private val id: String, private val displayName: String, private val helpTopic: String?) :
  SearchableConfigurable {
  private var ui: UI? = null

  protected abstract fun getSettings(): S

  protected abstract fun createUi(): UI

  override fun getId(): String = id

  override fun getDisplayName(): String = displayName

  override fun createComponent(): JComponent = (ui ?: createUi().also { ui = it; it.reset(getSettings()) }).getComponent()

  override fun isModified(): Boolean = ui?.isModified(getSettings()) == true

  override fun apply() {
    ui?.apply(getSettings())
  }

  override fun reset() {
    ui?.reset(getSettings())
  }

  /**
   * Drops the form without disposing it, unlike the platform's ConfigurableBase, which disposes a
   * form that is Disposable.
   */
  override fun disposeUIResources() {
    ui = null
  }
}
