// Stand-in for the Android IDE's layout model (com.android.tools.idea.common.model.NlModel): a rendered
// layout file with its configuration and XML.
package com.android.tools.idea.common.model

import com.android.tools.configurations.Configuration
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile

class NlModel private constructor(val file: VirtualFile, val configuration: Configuration, val xmlFile: XmlFile) {
  /** What the model gives actions about itself (such as its preview), by data key. */
  var dataProvider: NlDataProvider? = null

  class Builder(private val parentDisposable: Disposable, private val buildTarget: BuildTargetReference, private val file: VirtualFile, private val configuration: Configuration) {
    private var xmlProvider: (Project, VirtualFile) -> XmlFile = ::getDefaultFile

    /**
     * Ignores the registrar and returns this builder, unlike the IDE's builder, which keeps it to
     * register the model's components.
     */
    fun withComponentRegistrar(registrar: Any): Builder = this

    fun withXmlProvider(provider: (Project, VirtualFile) -> XmlFile): Builder = apply { xmlProvider = provider }

    fun build(): NlModel = NlModel(file, configuration, xmlProvider(buildTarget.module.project, file))
  }

  companion object {
    @JvmStatic fun getDefaultFile(project: Project, file: VirtualFile): XmlFile = PsiManager.getInstance(project).findFile(file) as XmlFile
  }
}

/** Gives data about a model by key. */
interface NlDataProvider {
  fun <T> getData(key: com.intellij.openapi.actionSystem.DataKey<T>): T?
}
