// Stand-in for the platform's "go to class" and "go to symbol" contributors
// (com.intellij.navigation.ChooseByNameContributor, ChooseByNameContributorEx, ChooseByNameRegistry).
// The registry holds the IDE's own contributors for Java and Kotlin, on the stand-in name index,
// then those of the `com.intellij.gotoClassContributor` and `gotoSymbolContributor` extension points.
package com.intellij.navigation

import com.intellij.idea.StandinNameIndex
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiNamedElement
import com.intellij.util.Processor
import com.intellij.util.indexing.FindSymbolParameters

interface ChooseByNameContributor {
  fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String>

  fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem>

  companion object {
    @JvmField val CLASS_EP_NAME: ExtensionPointName<ChooseByNameContributor> = ExtensionPointName.create("com.intellij.gotoClassContributor")
    @JvmField val SYMBOL_EP_NAME: ExtensionPointName<ChooseByNameContributor> = ExtensionPointName.create("com.intellij.gotoSymbolContributor")
  }
}

interface ChooseByNameContributorEx : ChooseByNameContributor {
  fun processElementsWithName(name: String, processor: Processor<in NavigationItem>, parameters: FindSymbolParameters)
}

/** The IDE's contributor of Java and Kotlin classes or symbols, from the stand-in name index. */
private class StandinIndexContributor(private val classes: Boolean) : ChooseByNameContributorEx {
  private fun declarations(project: Project): List<PsiNamedElement> =
    StandinNameIndex.getInstance(project).let { if (classes) it.classes() else it.symbols() }

  /**
   * Here includeNonProjectItems changes nothing, and neither does the pattern below; the
   * platform's contributors keep to project files when it is false.
   */
  override fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String> =
    declarations(project).mapNotNull { it.name }.distinct().toTypedArray()

  override fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem> =
    declarations(project).filter { it.name == name }.filterIsInstance<NavigationItem>().toTypedArray()

  override fun processElementsWithName(name: String, processor: Processor<in NavigationItem>, parameters: FindSymbolParameters) {
    val project = parameters.searchScope.project ?: return
    for (element in declarations(project)) {
      if (element.name == name && element is NavigationItem && StandinNameIndex.inScope(element, parameters.searchScope)) {
        if (!processor.process(element)) return
      }
    }
  }
}

class ChooseByNameRegistry private constructor() {
  private val ideClassContributors: List<ChooseByNameContributor> = listOf(StandinIndexContributor(classes = true))
  private val ideSymbolContributors: List<ChooseByNameContributor> = listOf(StandinIndexContributor(classes = false))

  /**
   * The index contributor comes ahead of the extensions; the platform's registry lists only the
   * extensions of the point.
   */
  val classModelContributorList: List<ChooseByNameContributor>
    get() = ideClassContributors + ChooseByNameContributor.CLASS_EP_NAME.extensionsIfRegistered()

  val symbolModelContributors: List<ChooseByNameContributor>
    get() = ideSymbolContributors + ChooseByNameContributor.SYMBOL_EP_NAME.extensionsIfRegistered()

  companion object {
    private val INSTANCE = ChooseByNameRegistry()

    @JvmStatic fun getInstance(): ChooseByNameRegistry = INSTANCE

    private fun ExtensionPointName<ChooseByNameContributor>.extensionsIfRegistered(): List<ChooseByNameContributor> =
      if (com.intellij.openapi.application.ApplicationManager.getApplication().extensionArea.hasExtensionPoint(name)) extensionList else emptyList()
  }
}
