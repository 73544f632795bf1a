package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.AndroidXConstants
import com.android.tools.idea.AndroidPsiUtils
import com.android.tools.idea.databinding.module.LayoutBindingModuleCache
import com.android.tools.idea.res.psi.ResourceReferencePsiElement
import com.android.utils.SdkUtils
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiImportStatement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.InheritanceUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.util.AndroidUtils
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UastUtils
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.util.UastExpressionUtils

/**
 * Finds classes that reference an XML layout file via resource references, ViewBinding, or
 * DataBinding.
 */
object LayoutUsageFinder {
  /**
   * Standard Android framework methods that inflate XML layouts.
   *
   * These method names indicate that the call references a layout resource by ID.
   */
  private val LAYOUT_INFLATION_METHODS =
    setOf(
      "setContentView", // Activity.setContentView()
      "inflate", // LayoutInflater.inflate()
      "bind", // DataBindingUtil.bind() or similar
      "setView", // AlertDialog.Builder.setView()
      "setLayoutResource", // Preference.setLayoutResource()
    )

  /** Activity base classes used for bounded activity search fallback. */
  private val ACTIVITY_CLASSES = listOf("android.app.Activity")

  /** Base classes whose subclasses typically contain layout inflation calls. */
  private val CONTEXT_CLASSES =
    ACTIVITY_CLASSES +
      listOf(
        "android.app.Fragment",
        AndroidXConstants.CLASS_V4_FRAGMENT.oldName(),
        AndroidXConstants.CLASS_V4_FRAGMENT.newName(),
        "android.widget.Adapter",
        AndroidXConstants.CLASS_RECYCLER_VIEW_ADAPTER.oldName(),
        AndroidXConstants.CLASS_RECYCLER_VIEW_ADAPTER.newName(),
        AndroidXConstants.CLASS_RECYCLER_VIEW_VIEW_HOLDER.oldName(),
        AndroidXConstants.CLASS_RECYCLER_VIEW_VIEW_HOLDER.newName(),
        "android.view.View",
        "android.app.Dialog",
        "androidx.viewpager.widget.PagerAdapter",
        "android.support.v4.view.PagerAdapter", // older support lib
        AndroidXConstants.PreferenceAndroidX.CLASS_PREFERENCE_ANDROIDX.oldName(),
        AndroidXConstants.PreferenceAndroidX.CLASS_PREFERENCE_ANDROIDX.newName(),
        "androidx.leanback.widget.Presenter",
      )

  /** Maximum depth when following fragment/adapter chains to reach an Activity. */
  private const val MAX_ACTIVITY_SEARCH_DEPTH = 3

  /**
   * Finds FQNs of context classes (Activity, Fragment, View, RecyclerView.Adapter, etc.)
   * that reference this layout file. Use for direct usage lists.
   *
   * @param layoutFile The XML layout file to find usages for.
   * @param module The module containing the layout.
   * @return Set of context class FQNs that reference this layout.
   */
  @RequiresReadLock
  fun findUsages(layoutFile: XmlFile, module: Module): Set<String> {
    // The nearest enclosing class with a non-null qualified name is used, so a reference inside an
    // anonymous or local class is reported under its named outer class. Unlike traceToActivity,
    // this step does not check whether that class is a context class.
    return findClassesReferencingLayout(layoutFile, module)
      .mapNotNull { psiClass ->
        AndroidPsiUtils.getPsiParentsOfType(psiClass, PsiClass::class.java, false)
          .firstNotNullOfOrNull { it.qualifiedName }
      }
      .toSet()
  }

  /**
   * Finds FQNs of Activity classes that use this layout file, either directly or
   * indirectly through fragments, adapters, or included layouts.
   *
   * Traces through fragments and adapters to find parent activities using bounded
   * recursive search (max depth 3).
   *
   * @param layoutFile The XML layout file to find usages for.
   * @param module The module containing the layout.
   * @return Set of Activity class FQNs that use this layout.
   */
  @RequiresReadLock
  fun findActivities(layoutFile: XmlFile, module: Module): Set<String> {
    val visitedLayouts = mutableSetOf<XmlFile>()
    val initialClasses = findClassesReferencingLayout(layoutFile, module, visitedLayouts)

    val activities = mutableSetOf<PsiClass>()
    val visited = mutableMapOf<PsiClass, Int>()

    initialClasses.forEach { psiClass ->
      traceToActivity(visited, activities, visitedLayouts, module, psiClass, 0)
    }

    // Classes with no qualified name, such as anonymous classes, are dropped from the result.
    return activities.mapNotNull { it.qualifiedName }.toSet()
  }

  /**
   * Finds classes that reference this layout file. Traverses the include chain if the layout
   * is included by another layout.
   *
   * @param layoutFile The XML layout file.
   * @param module The module containing the layout.
   * @param visitedLayouts Set of already visited layout files to prevent cycles.
   * @return Set of PSI classes that reference this layout or any of its includers.
   */
  @RequiresReadLock
  private fun findClassesReferencingLayout(
    layoutFile: XmlFile,
    module: Module,
    visitedLayouts: MutableSet<XmlFile> = mutableSetOf(),
  ): Set<PsiClass> {
    // The add doubles as the cycle guard. A layout reached twice through mutual or repeated
    // includes yields nothing the second time, and its classes are already in the caller's result.
    if (!visitedLayouts.add(layoutFile)) {
      return emptySet()
    }

    val result = mutableSetOf<PsiClass>()

    // 1. Strategy: Android-Specific Context Class
    // Maps the layout directly to its context class, if one is known
    AndroidUtils.getContextClass(module, layoutFile)?.let { result.add(it) }

    val searchScope = GlobalSearchScope.projectScope(module.project)

    // 2. Strategy: Resource-Reference Search
    // Traces code references like R.layout.my_layout
    result.addAll(findReferencingClasses(layoutFile, searchScope))

    // 3. Strategy: ViewBinding / DataBinding Search
    result.addAll(findBindingUsage(layoutFile, module))

    // 4. Strategy: Follow layouts that reference this one (e.g. via <include>)
    // If this layout is included by another, we must trace that parent to find the Activity
    val includingInfos = findIncludingLayoutFiles(layoutFile, searchScope)
    // The same visitedLayouts set is passed down, so each layout is processed at most once in the
    // whole include graph.
    includingInfos.forEach { includingFile ->
      result.addAll(findClassesReferencingLayout(includingFile, module, visitedLayouts))
    }

    return result
  }

  /**
   * Maps a layout XML file to the Kotlin or Java classes that reference it via resource references.
   * Traverses references like R.layout.my_layout outside of XML files.
   */
  @RequiresReadLock
  private fun findReferencingClasses(
    layoutFile: XmlFile,
    scope: GlobalSearchScope,
  ): Set<PsiClass> {
    val result = mutableSetOf<PsiClass>()
    val element = ResourceReferencePsiElement.create(layoutFile) ?: return emptySet()

    ReferencesSearch.search(element, scope).forEach { reference ->
      val refElement = reference.element
      // References from XML files are skipped here because they are includes or other layout
      // links, which findIncludingLayoutFiles handles instead.
      if (refElement.containingFile !is XmlFile) {
        checkReference(refElement)?.let { result.add(it) }
      }
    }

    return result
  }

  /** Returns the closest enclosing class (including the element itself) that is a context class. */
  @RequiresReadLock
  private fun findEnclosingContextClass(element: PsiElement): PsiClass? {
    return AndroidPsiUtils.getPsiParentsOfType(element, PsiClass::class.java, false)
      .firstOrNull { isInheritorOfContextClass(it) }
  }

  /**
   * Checks if a reference element corresponds to a Java/Kotlin method call like
   * `setContentView(R.layout.my_layout)` in an Android UI context (Activity, Fragment, etc.).
   */
  @RequiresReadLock
  private fun checkReference(element: PsiElement): PsiClass? {
    // Use UAST to find the parent call expression, so we can extract the method name
    val uCall =
      element.toUElement()?.let { uElement ->
        UastUtils.getParentOfType(uElement, UCallExpression::class.java, true)
      }
    // A bare reference that is not an argument to any call, such as a stored layout ID, yields no
    // class.
    if (uCall != null) {
      // If it's an inflation call or a context-class constructor, find the enclosing context-class
      if (uCall.methodName in LAYOUT_INFLATION_METHODS || isInterestingConstructorCall(uCall)) {
        return findEnclosingContextClass(element)
      }
    }
    return null
  }

  /**
   * Checks if a UAST call expression is a constructor call for a class that inherits
   * from a known context class (Activity, Fragment, View, etc.).
   */
  private fun isInterestingConstructorCall(uCall: UCallExpression): Boolean {
    if (!UastExpressionUtils.isConstructorCall(uCall)) {
      return false
    }
    // The containing class of the resolved constructor is the class being instantiated. A call
    // that does not resolve is treated as uninteresting.
    val resolvedClass = uCall.resolve()?.containingClass ?: return false
    return isInheritorOfContextClass(resolvedClass)
  }

  /**
   * Finds other XML files that reference this layout, e.g. via `<include layout="..."/>`.
   */
  @RequiresReadLock
  private fun findIncludingLayoutFiles(
    layoutFile: XmlFile,
    scope: GlobalSearchScope,
  ): Set<XmlFile> {
    val result = mutableSetOf<XmlFile>()
    val element =
      ResourceReferencePsiElement.create(layoutFile) ?: return result

    ReferencesSearch.search(element, scope).forEach { reference ->
      val file = reference.element.containingFile as? XmlFile
      // A layout that references itself is excluded, because following it would only hit the
      // visited guard.
      if (file != null && file != layoutFile) {
        result.add(file)
      }
    }
    return result
  }

  /** Finds usages of ViewBinding/DataBinding classes that correspond to the given layout. */
  @RequiresReadLock
  private fun findBindingUsage(layoutFile: XmlFile, module: Module): Set<PsiClass> {
    val result = mutableSetOf<PsiClass>()
    // Without an Android facet there is no binding cache, so modules that are not Android modules
    // report no binding usages.
    val facet = AndroidFacet.getInstance(module) ?: return emptySet()
    val cache = LayoutBindingModuleCache.getInstance(facet)
    val layoutName = SdkUtils.fileNameToResourceName(layoutFile.name)

    // Match binding groups by the resource name of their first layout file
    val bindingClasses =
      cache.getLightBindingClasses { group ->
        val layout = group.layouts.firstOrNull()
        val file = layout?.file
        // Both sides go through fileNameToResourceName, so the comparison is by resource name.
        // Variants of one layout, such as my_layout.xml in layout and layout-land, match the same
        // name.
        file != null && SdkUtils.fileNameToResourceName(file.name) == layoutName
      }

    val searchScope = GlobalSearchScope.projectScope(module.project)
    bindingClasses.forEach { bindingClass ->
      ReferencesSearch.search(bindingClass, searchScope).forEach { reference ->
        findEnclosingContextClass(reference.element)?.let { result.add(it) }
      }
    }
    return result
  }

  /** Checks if a class inherits from any known context class (Activity, Fragment, View, etc.). */
  private fun isInheritorOfContextClass(psiClass: PsiClass): Boolean {
    // The check runs against every listed class, including both the old support-library name and
    // the AndroidX name, so projects that use either package are covered.
    return CONTEXT_CLASSES.any { contextClass -> InheritanceUtil.isInheritor(psiClass, contextClass) }
  }

  /**
   * Maps a class that uses a layout back to Activity classes that use it.
   * Follows the chain: Activity/Fragment/Adapter -> Activity.
   * Uses bounded recursion (max depth 3) to prevent exploring through deep library chains.
   */
  private fun traceToActivity(
    visited: MutableMap<PsiClass, Int>,
    activities: MutableSet<PsiClass>,
    visitedLayouts: MutableSet<XmlFile>,
    module: Module,
    psiClass: PsiClass,
    depth: Int,
  ) {
    // Each class is recorded with the shallowest depth it was reached at, and traced again when
    // another path reaches it at a shallower depth, so an Activity within reach of the shorter
    // path is still found. The limit of 3 allows up to four classes in a chain: depths 0, 1, 2 and 3.
    if (depth > MAX_ACTIVITY_SEARCH_DEPTH || (visited[psiClass] ?: Int.MAX_VALUE) <= depth) return
    visited[psiClass] = depth

    // An Activity ends the trace here. Its own references are not followed, because the goal is
    // the Activity that hosts the layout, not whatever uses that Activity.
    if (ACTIVITY_CLASSES.any { InheritanceUtil.isInheritor(psiClass, it) }) {
      activities.add(psiClass)
      return
    }

    // Classes that are neither Activities nor known context classes are dropped, so a reference
    // reaching a plain helper class never leads further.
    if (isInheritorOfContextClass(psiClass)) {
      val searchScope = GlobalSearchScope.projectScope(psiClass.project)
      ReferencesSearch.search(psiClass, searchScope).forEach { reference ->
        val element = reference.element
        // Filter out import statements which are not usages
        if (element is PsiImportStatement || element is KtImportDirective) return@forEach

        val contextClass = findEnclosingContextClass(element)
        if (contextClass != null) {
          traceToActivity(visited, activities, visitedLayouts, module, contextClass, depth + 1)
        } else {
          // A reference with no enclosing context class may sit in XML, such as a custom view tag
          // in a layout. That layout is then resolved to its own classes, which continue the trace
          // one level deeper.
          val includingFile = element.containingFile as? XmlFile
          // The shared visitedLayouts set also holds every layout already walked by
          // findClassesReferencingLayout, so a layout seen during the initial include walk is not
          // searched again here.
          if (includingFile != null && includingFile !in visitedLayouts) {
            val includingClasses =
              findClassesReferencingLayout(includingFile, module, visitedLayouts)
            includingClasses.forEach { includingClass ->
              traceToActivity(visited, activities, visitedLayouts, module, includingClass, depth + 1)
            }
          }
        }
      }
    }
  }
}
