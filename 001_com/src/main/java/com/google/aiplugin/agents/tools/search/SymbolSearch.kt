/*
 * Looks up IntelliJ PSI elements for a symbol or class name and matches qualified names loosely.
 * Both entry points first query the registered name contributors by the exact name; if that finds
 * nothing and the name is qualified, they query again by its last segment and keep only the
 * elements whose qualified name matches. In flexible mode they also run the goto model's item
 * provider over the pattern, then merge, deduplicate and cap the results. qualifiedNamesMatch
 * builds name variants on both sides (signature removed, separators as dots, companion and mangled
 * suffixes removed, accessor and Kotlin facade forms) and tests each pair at a dot boundary or
 * with case-insensitive NameUtil matchers.
 */
package com.google.aiplugin.agents.tools.search

import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.ide.util.gotoByName.ChooseByNameModel
import com.intellij.ide.util.gotoByName.ChooseByNameModelEx
import com.intellij.ide.util.gotoByName.ChooseByNameViewModel
import com.intellij.ide.util.gotoByName.FilteringGotoByModel
import com.intellij.ide.util.gotoByName.GotoClassModel2
import com.intellij.ide.util.gotoByName.GotoSymbolModel2
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.ChooseByNameContributorEx
import com.intellij.navigation.ChooseByNameRegistry
import com.intellij.navigation.NavigationItem
import com.intellij.navigation.PsiElementNavigationItem
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.util.text.matching.MatchingMode

/**
 * Matched only after separators become dots, so "Foo$Companion#bar" normalizes to
 * "Foo.Companion.bar" and contains this segment.
 */
private const val COMPANION_SEGMENT = ".Companion."
/**
 * Length of "get" and "set": used both to find the character after the prefix and to cut the
 * prefix off.
 */
private const val ACCESSOR_PREFIX_LENGTH = 3

/**
 * Finds symbols (methods, fields, variables, etc.) that match the given [symbol].
 */
fun findSymbols(
  project: Project,
  symbol: String,
  scope: GlobalSearchScope,
  flexible: Boolean = false,
  @Suppress("MagicNumber") maxResults: Int = 1600,
): List<PsiElement> {
  // The exact lookup runs first, so its hits come ahead of the flexible ones in the merged list.
  val exactResults = findSymbolsByName(project, symbol, scope, maxResults)
  if (!flexible) {
    return exactResults
  }

  // If flexible matching is enabled, also attempt a broad scan
  // This handles case-insensitive matches and subsequence matches (abbreviations)
  // that standard name-based index lookups might miss.
  val flexibleResults = findSymbolsFlexible(project, symbol, scope, maxResults)

  // Each side can return up to maxResults, so the merge can reach twice the cap: 1600 exact plus
  // 1600 flexible is cut back to 1600. distinct keeps first occurrences, so the exact hits keep
  // their order.
  return (exactResults + flexibleResults).distinct().take(maxResults)
}

/**
 * The symbol model needs a parent disposable, so one is created for this call and released in
 * finally even when the scan throws.
 */
private fun findSymbolsFlexible(
  project: Project,
  symbol: String,
  scope: GlobalSearchScope,
  maxResults: Int,
): List<PsiElement> {
  val disposable = Disposer.newDisposable()
  try {
    val model = GotoSymbolModel2(project, disposable)
    return findItemsFlexible(project, model, symbol, scope, maxResults)
  } finally {
    Disposer.dispose(disposable)
  }
}

/**
 * Runs an index lookup through the symbol contributors, with a short-name retry for qualified
 * names.
 */
private fun findSymbolsByName(
  project: Project,
  symbol: String,
  scope: GlobalSearchScope,
  @Suppress("MagicNumber") maxResults: Int,
): List<PsiElement> {
  val contributors = ChooseByNameRegistry.getInstance().symbolModelContributors
  val items = findItemsByName(project, symbol, scope, contributors, maxResults)
  // Example: "com.foo.Bar#baz" finds nothing by its full name, so "baz" is looked up and each
  // hit's qualified name is compared with the full input.
  if (items.isEmpty() && symbol.isQualifiedName()) {
    // Fallback: if qualified name search fails, try searching by the segment name
    // and filter the results by qualified name manually
    val shortName = symbol.splitQualifiedName().second
    // The short-name lookup is capped before filtering, so matching elements past the first
    // maxResults candidates are never seen.
    val candidates = findItemsByName(project, shortName, scope, contributors, maxResults)
    if (candidates.isNotEmpty()) {
      // If the short-name lookup is empty too, control falls through and the empty exact result is
      // returned.
      return candidates.filter { element ->
        val fqn = getEffectiveQualifiedName(element)
        if (fqn != null) {
          // Accessor variants are allowed only for properties, so a search for "pkg.A.name" can
          // match a property whose qualified name ends in "getName".
          qualifiedNamesMatch(
            full = fqn,
            partial = symbol,
            allowPropertyAccessorMatch = PropertyAccessorResolver.isProperty(element),
          )
        } else {
          // Elements with no qualified name cannot be confirmed, so they are dropped.
          false
        }
      }
    }
  }
  return items
}

/**
 * Finds classes (classes, interfaces, structs, etc.) that match the given [symbol].
 */
fun findClasses(
  project: Project,
  symbol: String,
  scope: GlobalSearchScope,
  flexible: Boolean = false,
  @Suppress("MagicNumber") maxResults: Int = 1600,
): List<PsiElement> {
  val exactResults = findClassesByName(project, symbol, scope, maxResults)
  if (!flexible) {
    return exactResults
  }

  // If flexible matching is enabled, also attempt a model scan
  // This handles case-insensitive matches and subsequence matches (abbreviations)
  // that standard name-based index lookups might miss.
  val flexibleResults = findClassesFlexible(project, symbol, scope, maxResults)

  return (exactResults + flexibleResults).distinct().take(maxResults)
}

@Suppress("UnstableApiUsage")
private fun findClassesFlexible(
  project: Project,
  symbol: String,
  scope: GlobalSearchScope,
  @Suppress("MagicNumber") maxResults: Int,
): List<PsiElement> {
  // GotoClassModel2 is itself disposable and is disposed directly in finally.
  val model = GotoClassModel2(project)
  try {
    return findItemsFlexible(project, model, symbol, scope, maxResults)
  } finally {
    Disposer.dispose(model)
  }
}

@Suppress("MagicNumber")
private fun findClassesByName(
  project: Project,
  symbol: String,
  scope: GlobalSearchScope,
  maxResults: Int,
): List<PsiElement> {
  // Same fallback as findSymbolsByName, but the name comes only from QualifiedNameProviderUtil and
  // accessor expansion is off.
  val contributors = ChooseByNameRegistry.getInstance().classModelContributorList
  val items = findItemsByName(project, symbol, scope, contributors, maxResults)
  if (items.isEmpty() && symbol.isQualifiedName()) {
    val shortName = symbol.splitQualifiedName().second
    val candidates = findItemsByName(project, shortName, scope, contributors, maxResults)
    if (candidates.isNotEmpty()) {
      return candidates.filter { element ->
        val fqn = QualifiedNameProviderUtil.getQualifiedName(element)
        if (fqn != null) {
          qualifiedNamesMatch(fqn, symbol, allowPropertyAccessorMatch = false)
        } else {
          false
        }
      }
    }
  }
  return items
}

/**
 * Streams the goto model's matches for the pattern into an ordered set, turns each item into a PSI
 * element, and for qualified patterns keeps only elements whose qualified name flexibly matches.
 */
@Suppress("Deprecation")
private fun findItemsFlexible(
  project: Project,
  model: FilteringGotoByModel<*>,
  symbol: String,
  scope: GlobalSearchScope,
  maxResults: Int,
): List<PsiElement> {
  val results = mutableSetOf<PsiElement>()
  val provider = ChooseByNameModelEx.getItemProvider(model as ChooseByNameModel, null)
  // The scope is used only for this flag: whether library code is included.
  val everywhere = scope.isSearchInLibraries
  val viewModel =
    object : ChooseByNameViewModel {
      override fun getProject() = project

      override fun getModel() = model

      override fun isSearchInAnyPlace() = true

      override fun transformPattern(pattern: String) = pattern

      override fun canShowListForEmptyPattern() = false

      // Caps the provider's list at the same limit the callback enforces.
      override fun getMaximumListSizeLimit() = maxResults
    }

  val isQualified = symbol.isQualifiedName()
  // The callback returns false once maxResults elements are collected, which tells the provider to
  // stop.
  provider.filterElements(viewModel, symbol, everywhere, EmptyProgressIndicator()) {
    // Same mapping as the psiElement extension, except that unknown items give null instead of
    // going through the resource resolver.
    val element =
      when (it) {
        is PsiElement -> it
        is PsiElementNavigationItem -> it.targetElement
        is NavigationItem -> it.psiElement
        else -> null
      }
    if (element != null) {
      val fqn = getEffectiveQualifiedName(element)
      if (fqn == null) {
        // Elements without a qualified name are skipped.
      } else if (
        !isQualified ||
          qualifiedNamesMatch(
            full = fqn,
            partial = symbol,
            flexible = true,
            allowPropertyAccessorMatch = PropertyAccessorResolver.isProperty(element),
          )
      ) {
        // Unqualified patterns are taken as the provider matched them; only qualified patterns
        // pass through qualifiedNamesMatch.
        results.add(element)
      }
    }
    results.size < maxResults
  }

  return results.toList()
}

/**
 * Queries each contributor by exact name into an ordered set, so duplicates across contributors
 * collapse and results stay in discovery order.
 */
private fun findItemsByName(
  project: Project,
  symbol: String,
  scope: GlobalSearchScope,
  contributors: List<ChooseByNameContributor>,
  maxResults: Int,
): List<PsiElement> {
  val results = mutableSetOf<PsiElement>()
  // The same string serves as both the name and the full pattern.
  val parameters = FindSymbolParameters(symbol, symbol, scope)
  // Inside forEach, return@forEach only skips the remaining contributors; it does not end the
  // loop.
  contributors.forEach { contributor ->
    if (results.size >= maxResults) return@forEach
    if (contributor is ChooseByNameContributorEx) {
      contributor.processElementsWithName(
        symbol,
        { item ->
          item.psiElement?.let(results::add)
          // Returning false stops this contributor once the cap is reached.
          results.size < maxResults
        },
        parameters,
      )
    } else {
      // Older contributors return all their items at once; the cap is then checked per item while
      // copying.
      contributor
        .getItemsByName(symbol, symbol, project, scope.isSearchInLibraries)
        .forEach {
          if (results.size >= maxResults) return@forEach
          // Items that resolve to no PSI element are skipped.
          it.psiElement?.let(results::add)
        }
    }
  }

  return results.toList()
}

/**
 * Extracts a PsiElement from a NavigationItem.
 */
val NavigationItem.psiElement: PsiElement?
  get() =
    when (this) {
      is PsiElement -> this
      is PsiElementNavigationItem -> targetElement
      else -> SearchTargetResolver.resolveResource(this)
    }

/**
 * Asks SearchTargetResolver first, then tests substrings of the runtime class's simple name (and
 * its toString text) in a fixed order where the first match wins; for example, "KtNamedFunction"
 * reaches "method", and null means nothing matched.
 */
fun guessType(element: PsiElement): String? {
  val cls = element.javaClass.simpleName
  // toString text is checked for markers such as "LOCAL_VARIABLE" that the class name may lack.
  val text = element.toString()

  // A resolver answer overrides every heuristic below.
  SearchTargetResolver.guessType(element)?.let { return it }

  // Classes, interfaces, enums, etc.
  if (
    cls.contains("Class") ||
      cls.contains("Interface") ||
      cls.contains("Struct") ||
      cls.contains("Enum") ||
      cls.contains("Trait") ||
      cls.contains("Protocol") ||
      cls.contains("TypeSpec") ||
      cls.contains("TypeAlias") ||
      cls.contains("Record") ||
      cls.contains("Mod")
  ) {
    return "class"
  }

  // Kotlin files
  if (cls.contains("KtFile")) {
    // Placed before the broad "File" check near the end so Kotlin files are reported as files
    // whatever follows.
    return "file"
  }

  // Functions, methods, routines
  if (
    cls.contains("Method") ||
      cls.contains("Function") ||
      cls.contains("Routine") ||
      cls.contains("Procedure") ||
      cls.contains("Constructor") ||
      cls.contains("Initializer")
  ) {
    return "method"
  }

  // Parameters
  if (cls.contains("Parameter") || cls.contains("Param")) {
    return "parameter"
  }

  // Local variables and properties
  @Suppress("UseFactBasedValidation")
  if (
    cls.contains("LocalVariable") ||
      cls.contains("LocalProperty") ||
      text.contains("LOCAL_VARIABLE") ||
      text.contains("LocalProperty") ||
      (cls.contains("KtProperty") && text.contains("LOCAL")) ||
      text.contains("VAR")
  ) {
    // "VAR" is searched anywhere in the toString text, not only as a whole word.
    return "variable"
  }

  // Check FQN for "Local" keyword which indicates method-scoped variables in some PSI
  @Suppress("UseFactBasedValidation")
  if (element.javaClass.name.contains("Local")) {
    // javaClass.name is the fully qualified class name, so a package segment containing "Local"
    // also counts.
    return "variable"
  }

  // A KtProperty inside a block is a local variable
  if (cls.contains("KtProperty") && element.parent?.javaClass?.simpleName?.contains("Block") == true) {
    // Checked before the member-field test, so a KtProperty whose parent's class name contains
    // "Block" is a variable rather than a field.
    return "variable"
  }

  // Resources
  if (cls.contains("ResourceReferencePsiElement")) {
    return "resource"
  }

  // Member fields and properties
  if (
    cls.contains("Field") ||
      cls.contains("Property") ||
      cls.contains("Constant") ||
      cls.contains("Attribute") ||
      cls.contains("Member")
  ) {
    // Properties not caught as local above end up as fields here.
    return "field"
  }

  // Broad fallbacks
  if (cls.contains("Variable") || cls.contains("Var") || cls.contains("Binding")) {
    return "variable"
  }

  if (cls.contains("File")) {
    return "file"
  }

  // Only NavigationItem elements get the generic label; anything else yields null.
  if (element is NavigationItem) {
    // If it's a NavigationItem but we didn't match anything above, it's likely a declaration
    return "declaration"
  }
  return null
}

// We consider it a qualified name if it contains a dot (.) not at the start or end,
// or a hash (#) not at the start or end.
fun String.isQualifiedName(): Boolean =
  isNotEmpty() &&
    ((contains('.') && first() != '.' && last() != '.') ||
      (contains('#') && first() != '#' && last() != '#'))

/**
 * A '#' wins over dots: "a.B#c.d" splits into ("a.B", "c.d"), "a.b.C" into ("a.b", "C"), and a
 * name with neither separator into ("", name).
 */
fun String.splitQualifiedName(): Pair<String, String> {
  val hashIndex = lastIndexOf('#')
  if (hashIndex != -1) {
    return substring(0, hashIndex) to substring(hashIndex + 1)
  }
  val dotIndex = lastIndexOf('.')
  if (dotIndex != -1) {
    return substring(0, dotIndex) to substring(dotIndex + 1)
  }
  return "" to this
}

/**
 * Tries cheap equality checks first, then tests every pair of full-name variant and search
 * pattern. Defaults are strict: accessor expansion on, flexible matching and setters off.
 */
@Suppress("NestedBlockDepth", "ReturnCount")
fun qualifiedNamesMatch(
  full: String,
  partial: String,
  flexible: Boolean = false,
  includeSetters: Boolean = false,
  allowPropertyAccessorMatch: Boolean = true,
): Boolean {
  // A blank full name never matches, even a blank search value.
  if (full.isBlank()) return false

  // 1. Precise match
  if (full == partial) return true

  // 2. Strip return type/parameters from full if they aren't in the search value
  val fullNoSig = if (!partial.contains('(')) full.substringBefore('(') else full

  // 3. Normalize separators (FQN uses # or $, user input might use .)
  val normalizedFull = fullNoSig.normalizeDelimiters()
  // Only the search value is demangled here: "pkg.A#foo$lib" becomes "pkg.A#foo" and then
  // "pkg.A.foo".
  val normalizedValue = (demangleInternalMember(partial) ?: partial).normalizeDelimiters()

  if (normalizedFull == normalizedValue) return true

  // 4. Handle Kotlin companion names
  val normalizedFullNoCompanion = withoutCompanionSegment(normalizedFull)
  // Example: "pkg.A.Companion.f" matches a search for "pkg.A.f".
  if (normalizedFullNoCompanion != null && normalizedFullNoCompanion == normalizedValue) return true

  // Construct candidates for the full value (to be matched against the search pattern)
  val fullCandidates = buildFullCandidates(
    fullNoSig = fullNoSig,
    normalizedFull = normalizedFull,
    normalizedFullNoCompanion = normalizedFullNoCompanion,
    allowPropertyAccessorMatch = allowPropertyAccessorMatch,
  )

  // Construct candidates/patterns for the search value
  val partialPatterns =
    buildPartialTargets(
      normalizedValue = normalizedValue,
      allowPropertyAccessorMatch = allowPropertyAccessorMatch,
      includeSetters = includeSetters,
    )

  // The match succeeds if any full-name variant matches any search pattern.
  return fullCandidates.any { candidate ->
    partialPatterns.any { target -> matchesCandidate(candidate, target, flexible) }
  }
}

/**
 * Both '#' and '$' become dots, so "pkg.Outer$Inner#m" reads "pkg.Outer.Inner.m".
 */
private fun String.normalizeDelimiters(): String = replace('#', '.').replace('$', '.')

/**
 * Returns null unless a '$' follows the first '#'; the member is cut at its first '$', so
 * "A#foo$x$y" becomes "A#foo".
 */
private fun demangleInternalMember(value: String): String? {
  if (!value.contains('#')) return null
  val memberPart = value.substringAfter('#')
  if (!memberPart.contains('$')) return null

  val demangledMember = memberPart.substringBefore('$')
  // "A#$x" would leave an empty member, so no demangled form is produced.
  if (demangledMember.isEmpty()) return null

  return value.substringBefore('#') + '#' + demangledMember
}

private fun withoutCompanionSegment(value: String): String? =
  if (value.contains(COMPANION_SEGMENT)) {
    value.replace(COMPANION_SEGMENT, ".")
  } else {
    null
  }

/**
 * Collects the normalized full name and its companion-less and demangled forms, then adds
 * accessor-based names and Kotlin-to-Java or file-facade names derived from that set.
 */
private fun buildFullCandidates(
  fullNoSig: String,
  normalizedFull: String,
  normalizedFullNoCompanion: String?,
  allowPropertyAccessorMatch: Boolean,
): Set<String> {
  val candidates = mutableSetOf<String>()
  candidates.add(normalizedFull)
  if (normalizedFullNoCompanion != null) {
    candidates.add(normalizedFullNoCompanion)
  }
  // Demangling needs the raw '#', so it runs on the signature-stripped name before normalization.
  val demangled = demangleInternalMember(fullNoSig)
  if (demangled != null) {
    val normalizedDemangled = demangled.normalizeDelimiters()
    candidates.add(normalizedDemangled)
    withoutCompanionSegment(normalizedDemangled)?.let(candidates::add)
  }

  if (allowPropertyAccessorMatch) {
    // Expand property name variants in the full candidates
    // e.g. if we have "pkg.Class.getName", add "pkg.Class.name" and "pkg.Class.Name"
    // This allows us to match "pkg.Class.name" searches against "pkg.Class.getName" entities.
    candidates.addAll(expandPropertyAccessorCandidates(candidates))
  }
  // Facade names are derived from the set including accessor variants, but the new facade names
  // are not expanded again.
  candidates.addAll(expandKtFacadeCandidates(candidates))
  return candidates
}

/**
 * Only the last segment is rewritten, using getters only: "pkg.A.getName" adds "pkg.A.name" and
 * "pkg.A.Name"; candidates without a dot add nothing.
 */
private fun expandPropertyAccessorCandidates(candidates: Set<String>): Set<String> {
  val result = mutableSetOf<String>()
  candidates.forEach { candidate ->
    val lastDot = candidate.lastIndexOf('.')
    if (lastDot != -1) {
      val prefix = candidate.substring(0, lastDot + 1)
      val member = candidate.substring(lastDot + 1)
      member.toPropertyNamesFromAccessor().forEach { name ->
        result.add(prefix + name)
      }
    }
  }
  return result
}

/**
 * "kotlin.collections.List" adds "java.util.List"; the else branch keeps it from also becoming
 * "java.lang.collections.List".
 */
private fun expandKtFacadeCandidates(candidates: Set<String>): Set<String> {
  val result = mutableSetOf<String>()
  candidates.forEach { candidate ->
    if (candidate.startsWith("kotlin.collections.")) {
      result.add("java.util." + candidate.removePrefix("kotlin.collections."))
    } else if (candidate.startsWith("kotlin.")) {
      result.add("java.lang." + candidate.removePrefix("kotlin."))
    }

    // Handle Kotlin file facades (e.g. XXXKt or XXX) which are often omitted in IDE usages with top-level functions.
    if (candidate.contains("Kt.")) {
      // Example "com.pkg.FileKt.funName": segments [com, pkg, FileKt, funName], parentIndex 2,
      // adding "com.pkg.File.funName" and "com.pkg.funName".
      val segments = candidate.split('.')
      val parentIndex = segments.size - 2
      // Only the second-to-last segment is examined, so "Kt." elsewhere in the name adds nothing.
      if (parentIndex >= 0 && segments[parentIndex].endsWith("Kt")) {
        val strippedParent = segments[parentIndex].removeSuffix("Kt")

        // e.g. com.pkg.FileKt.funName -> com.pkg.File.funName
        result.add(segments.toMutableList().apply { this[parentIndex] = strippedParent }.joinToString("."))

        // e.g. com.pkg.FileKt.funName -> com.pkg.funName
        result.add(segments.toMutableList().apply { removeAt(parentIndex) }.joinToString("."))
      }
    }
  }
  return result
}

/**
 * With accessor matching on, "pkg.A.getName" gives ["pkg.A.getName", "pkg.A.name", "pkg.A.Name"].
 * With it off, only the normalized value is returned.
 */
private fun buildPartialTargets(
  normalizedValue: String,
  allowPropertyAccessorMatch: Boolean,
  includeSetters: Boolean,
): List<String> {
  if (!allowPropertyAccessorMatch) return listOf(normalizedValue)
  val lastDot = normalizedValue.lastIndexOf('.')
  // Without a dot the prefix is empty and the whole value is treated as the member.
  val prefix = if (lastDot != -1) normalizedValue.substring(0, lastDot + 1) else ""
  val member = if (lastDot != -1) normalizedValue.substring(lastDot + 1) else normalizedValue

  val targets = mutableListOf<String>()
  // The original search value is always a target.
  targets.add(normalizedValue)
  // If it looks like an accessor, add derived property names as fallback targets.
  member.toPropertyNamesFromAccessor(includeSetters).forEach {
    targets.add(prefix + it)
  }

  return targets
}

/**
 * The strict test is a whole-segment suffix; flexible mode adds two case-insensitive NameUtil
 * matchers.
 */
private fun matchesCandidate(full: String, target: String, flexible: Boolean): Boolean {
  if (matchesExactSuffixAtBoundary(full, target)) return true
  if (!flexible) return false

  // The leading "*." lets the pattern start after any preceding text and a dot.
  val flexiblePattern = "*.$target"
  val suffixMatcher = NameUtil.buildMatcher(flexiblePattern, MatchingMode.IGNORE_CASE)
  if (suffixMatcher.matches(full)) return true

  return matchesFlexiblePrefix(full, target)
}

/**
 * "pkg.Foo.bar" ends with "Foo.bar" after a dot and matches; it also ends with "oo.bar", but the
 * preceding 'F' rejects that.
 */
private fun matchesExactSuffixAtBoundary(full: String, target: String): Boolean {
  if (!full.endsWith(target)) return false
  // Equal lengths with a matching suffix means the strings are equal.
  if (full.length == target.length) return true
  return full[full.length - target.length - 1] == '.'
}

/**
 * The whole target must first match the whole name; dotted targets must then also match segment by
 * segment from the start.
 */
private fun matchesFlexiblePrefix(full: String, target: String): Boolean {
  val prefixMatcher = NameUtil.buildMatcher(target, MatchingMode.IGNORE_CASE)
  if (!prefixMatcher.matches(full)) return false
  if (!target.contains('.')) return true

  val targetSegments = target.split('.')
  val fullSegments = full.split('.')
  // zip stops at the shorter list, so this check makes sure every target segment is paired with a
  // segment of the full name.
  if (fullSegments.size < targetSegments.size) return false

  return targetSegments.zip(fullSegments).all { (segment, fullSegment) ->
    NameUtil.buildMatcher(segment, MatchingMode.IGNORE_CASE).matches(fullSegment)
  }
}

/**
 * Turns an accessor name into the names it may stand for, after dropping everything from the first
 * '$'. "getName" gives ["name", "Name"], "setEnabled" with setters on gives ["enabled",
 * "isEnabled", "Enabled"], and non-accessors give an empty list.
 */
fun String.toPropertyNamesFromAccessor(includeSetters: Boolean = false): List<String> {
  val demangled = substringBefore('$')
  val (isGetter, rawName) =
    when {
      demangled.hasAccessorPrefix("get") -> true to demangled.substring(ACCESSOR_PREFIX_LENGTH)
      // Setter names are considered only when includeSetters is true; otherwise the else branch
      // returns early.
      includeSetters && demangled.hasAccessorPrefix("set") -> false to demangled.substring(ACCESSOR_PREFIX_LENGTH)
      else -> return emptyList()
    }
  val decapitalized =
    if (rawName.isNotEmpty()) {
      rawName[0].lowercaseChar() + rawName.substring(1)
    } else {
      rawName
    }
  val result = mutableListOf<String>()

  // 1. decapitalized (Java property or property getter)
  result.add(decapitalized)

  // 2. isXxx (Boolean property with is-prefix, whose setter is setXxx)
  if (!isGetter) {
    // Only for setters, since setXxx can pair with a boolean isXxx property.
    result.add("is$rawName")
  }

  // 3. rawName (Field name or property with capitalized field)
  if (rawName != decapitalized) {
    // For "get_x", rawName "_x" equals its lowercased form, so only "_x" is returned.
    result.add(rawName)
  }

  return result
}

/**
 * The character after the prefix must be uppercase or '_', so "getaway" and "settle" are not
 * treated as accessors, and a bare "get" is too short.
 */
private fun String.hasAccessorPrefix(prefix: String): Boolean =
  startsWith(prefix) && length > ACCESSOR_PREFIX_LENGTH && this[ACCESSOR_PREFIX_LENGTH].let { it.isUpperCase() || it == '_' }

/**
 * The resolver's name takes precedence; QualifiedNameProviderUtil is consulted only when it
 * returns null.
 */
fun getEffectiveQualifiedName(element: PsiElement): String? =
  SearchTargetResolver.getEffectiveQualifiedName(element) ?: QualifiedNameProviderUtil.getQualifiedName(element)
