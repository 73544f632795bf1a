// Stand-in for the platform's "go to class" and "go to symbol" models (com.intellij.ide.util.gotoByName):
// a model lists the names of its contributors and the items of a name; its item provider matches a
// pattern against all names with the platform's name matcher and hands on the items of each
// matching name.
package com.intellij.ide.util.gotoByName

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.ChooseByNameRegistry
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.util.Processor
import com.intellij.util.text.matching.MatchingMode

interface ChooseByNameModel {
  fun getNames(checkBoxState: Boolean): Array<String>

  fun getElementsByName(name: String, checkBoxState: Boolean, pattern: String): Array<Any>
}

interface ChooseByNameModelEx : ChooseByNameModel {
  companion object {
    /**
     * Always gives the default provider and ignores the model and context, where the platform uses
     * the model's own provider when it has one.
     */
    @JvmStatic fun getItemProvider(model: ChooseByNameModel, context: PsiElement?): ChooseByNameItemProvider = DefaultChooseByNameItemProvider()
  }
}

/** What an item provider knows of the popup it fills. */
interface ChooseByNameViewModel {
  fun getProject(): Project

  fun getModel(): ChooseByNameModel

  fun isSearchInAnyPlace(): Boolean

  fun transformPattern(pattern: String): String

  fun canShowListForEmptyPattern(): Boolean

  fun getMaximumListSizeLimit(): Int
}

interface ChooseByNameItemProvider {
  /** Hands [consumer] the items whose names match [pattern], until it returns false; false when stopped. */
  fun filterElements(base: ChooseByNameViewModel, pattern: String, everywhere: Boolean, indicator: ProgressIndicator, consumer: Processor<Any>): Boolean
}

private class DefaultChooseByNameItemProvider : ChooseByNameItemProvider {
  override fun filterElements(base: ChooseByNameViewModel, pattern: String, everywhere: Boolean, indicator: ProgressIndicator, consumer: Processor<Any>): Boolean {
    val transformed = base.transformPattern(pattern)
    if (transformed.isEmpty() && !base.canShowListForEmptyPattern()) return true
    // The name of an item is its last segment; a qualified pattern is matched by its last segment too.
    val namePattern = transformed.substringAfterLast('#').substringAfterLast('.')
    val matcher = NameUtil.buildMatcher((if (base.isSearchInAnyPlace()) "*" else "") + namePattern, MatchingMode.IGNORE_CASE)
    val model = base.getModel()
    // Items come in the order of the contributors' names, not ranked by how well they match as in
    // the platform's provider.
    for (name in model.getNames(everywhere)) {
      indicator.checkCanceled()
      if (!matcher.matches(name)) continue
      for (item in model.getElementsByName(name, everywhere, transformed)) {
        if (!consumer.process(item)) return false
      }
    }
    return true
  }
}

/** A model on a list of contributors. */
abstract class FilteringGotoByModel<T>(val project: Project, private val contributors: List<ChooseByNameContributor>) : ChooseByNameModel {
  override fun getNames(checkBoxState: Boolean): Array<String> =
    contributors.flatMap { it.getNames(project, checkBoxState).asList() }.distinct().toTypedArray()

  override fun getElementsByName(name: String, checkBoxState: Boolean, pattern: String): Array<Any> =
    contributors.flatMap { it.getItemsByName(name, pattern, project, checkBoxState).asList<NavigationItem>() }.toTypedArray()
}

class GotoClassModel2(project: Project) : FilteringGotoByModel<Any>(project, ChooseByNameRegistry.getInstance().classModelContributorList), Disposable {
  override fun dispose() {}
}

class GotoSymbolModel2(project: Project, parentDisposable: Disposable) :
  FilteringGotoByModel<Any>(project, ChooseByNameRegistry.getInstance().symbolModelContributors)
