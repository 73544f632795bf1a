package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.io.File

internal object DeclarationResolver {

  /**
   * Resolves a symbol name to its declaration(s).
   *
   * @param project The current project.
   * @param symbol The fully qualified name of the symbol to resolve (e.g.,
   *   "com.example.MyClass.myMethod").
   * @param contextSnippet Optional snippet of code containing the symbol usage.
   * @param contextFilePath Optional path to the file containing the symbol usage.
   * @param flexible If true, uses "Flexible" mode which allows fuzzy matching (e.g. qualifier is
   *   empty or partial). If false ("Strict" mode), requires the exact qualifier to match.
   * @param maxResults Maximum number of results to return.
   * @param duplicate If true, returns duplicate candidates (overloads). If false, dedups.
   * @return A list of symbol search results.
   */
  @RequiresReadLock
  fun resolve(
    project: Project,
    symbol: String,
    contextSnippet: String = "",
    contextFilePath: String = "",
    fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
    permissions: PermissionChecker = PermissionChecker(project),
    flexible: Boolean = false,
    include: String = "",
    exclude: String = "",
    maxResults: Int = 1600,
    duplicate: Boolean = false,
  ): List<SymbolSearchResult> {
    if (project.isDisposed) throw SymbolResolutionException("project is closed")
    val contextFile = getVirtualFile(project, contextFilePath, fileSystem, permissions)

    val results = try {
      if (duplicate) {
        resolveAll(project, symbol, contextSnippet, contextFile, flexible, maxResults)
      } else {
        resolveUnique(project, symbol, contextSnippet, contextFile, flexible, maxResults)
      }
    } catch (e: IndexNotReadyException) {
      throw SymbolResolutionException("symbol resolution failed")
    }
    return if (include.isNotEmpty() || exclude.isNotEmpty()) {
      results.filter { result ->
        val file = result.element.containingFile?.virtualFile ?: return@filter true
        if (include.isNotEmpty() && !matchesPattern(project, file, include)) return@filter false
        // exclude is applied after include, so a file matching both is dropped.
        if (exclude.isNotEmpty() && matchesPattern(project, file, exclude)) return@filter false
        true
      }
    } else {
      results
    }
  }

  /**
   * Returns no-match guidance text for a symbol. This is a pure helper and does not execute a
   * search.
   */
  fun formatUnresolvedSymbolGuidance(symbol: String, baseMessage: String? = null): String {
    val trimmedSymbol = symbol.trim()
    val sanitized = sanitizeSymbol(trimmedSymbol)
    // The hint uses the last segment after '#' or '.'. If that segment is empty, it falls back to
    // the sanitized symbol, then to the raw trimmed symbol.
    val hintQuery = sanitized.substringAfterLast('#').substringAfterLast('.')
      .ifEmpty { sanitized }
      .ifEmpty { trimmedSymbol }
    // Quotes are escaped so the hint stays a valid string argument inside grep(pattern = "...").
    val escapedQuery = hintQuery.replace("\"", "\\\"")
    val grepHint = if (hintQuery.isNotEmpty()) {
      "grep(pattern = \"$escapedQuery\")"
    } else {
      "grep"
    }
    val prefix = baseMessage
      ?: if (trimmedSymbol.isNotEmpty()) {
        "No matches found for '$trimmedSymbol'"
      } else {
        "No matches found"
      }
    return "$prefix. Try searching by simple name, broadening file/path filters, or using $grepHint."
  }

  @RequiresReadLock
  private fun getVirtualFile(
    project: Project,
    contextFilePath: String,
    fileSystem: VirtualFileSystem,
    permissions: PermissionChecker
  ): VirtualFile? {
    if (contextFilePath.isEmpty()) return null
    val file = findVirtualFile(contextFilePath, fileSystem)
    if (file == null) {
      // The absolute-path message is given only when the file cannot be found, which gives a
      // clearer error for relative input.
      if (!isAbsoluteContextPath(contextFilePath)) {
        throw SymbolResolutionException("Not an absolute path: $contextFilePath")
      }
      throw SymbolResolutionException("context file not found")
    }

    val aiExcludeService = AiExcludeService.getInstance(project)
    val status = aiExcludeService.getExclusionStatus(file)
    // The exclusion check runs before the project-scope check, so a blocked file reports blocked
    // even if it lies outside the project.
    if (status.isBlocked(permissions)) {
      val message = when (status) {
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> "context file blocked by aiexclude"
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> "context file blocked by gitignore"
        else -> "context file blocked"
      }
      // The second argument marks this failure as a permission block rather than a plain lookup
      // error.
      throw SymbolResolutionException(message, true)
    }
    // allScope also covers libraries, so library sources can serve as context files.
    if (!GlobalSearchScope.allScope(project).contains(file)) {
      throw SymbolResolutionException("context file is outside the project")
    }
    return file
  }

  private fun isAbsoluteContextPath(contextFilePath: String): Boolean {
    val normalizedPath = FileUtil.toSystemIndependentName(contextFilePath)
    if (normalizedPath.startsWith("jrt:")) return true
    val withoutScheme = normalizedPath.removePrefix("jar://").removePrefix("file://")
    val fileComponent = withoutScheme.substringBefore("!/")
    // This turns "/C:/x" into "C:/x" so that a URL-style Windows path is recognised as absolute.
    val candidatePath = if (
      fileComponent.startsWith('/') &&
      OSAgnosticPathUtil.isAbsoluteDosPath(fileComponent.removePrefix("/"))
    ) {
      fileComponent.removePrefix("/")
    } else {
      fileComponent
    }
    return OSAgnosticPathUtil.isAbsolute(candidatePath) || File(candidatePath).isAbsolute
  }

  /**
   * Resolves a symbol name and returns a unique set of results.
   * Uses [PsiManager.areElementsEquivalent] to deduplicate multiple resolutions.
   */
  @RequiresReadLock
  private fun resolveUnique(
    project: Project,
    symbol: String,
    contextSnippet: String = "",
    contextFile: VirtualFile? = null,
    flexible: Boolean = false,
    maxResults: Int = 1600
  ): List<SymbolSearchResult> {
    val results = resolveAll(project, symbol, contextSnippet, contextFile, flexible, maxResults)
    // Dedup costs O(n²) calls to areElementsEquivalent. Zero or one result needs no work.
    if (results.size <= 1) return results

    val psiManager = PsiManager.getInstance(project)
    val uniqueResults = mutableListOf<SymbolSearchResult>()
    for (result in results) {
      // The first occurrence is kept, so the order from resolveAll is preserved.
      val isDuplicate =
        uniqueResults.any { psiManager.areElementsEquivalent(result.element, it.element) }
      if (!isDuplicate) {
        uniqueResults.add(result)
      }
    }
    return uniqueResults
  }

  /**
   * Resolves a symbol name, using context file and optional code snippet if provided.
   */
  @RequiresReadLock
  private fun resolveAll(
    project: Project,
    symbol: String,
    contextSnippet: String = "",
    contextFile: VirtualFile? = null,
    flexible: Boolean = false,
    maxResults: Int = 1600
  ): List<SymbolSearchResult> {
    // Only one leading dot is removed, and this happens before trimming, so " .x" keeps its dot.
    val sym = symbol.removePrefix(".").trim()
    if (sym.isBlank()) return emptyList()

    return when {
      // A snippet is ignored unless a context file is given as well.
      contextFile != null && contextSnippet.isNotEmpty() ->
        resolveWithContextFileAndSnippet(project, sym, contextSnippet, contextFile, flexible, maxResults)
      contextFile != null ->
        resolveWithContextFile(project, sym, contextFile, flexible, maxResults)
      else -> resolveGlobally(project, sym, flexible = flexible, maxResults = maxResults)
    }
  }

  @RequiresReadLock
  private fun resolveWithContextFileAndSnippet(
    project: Project,
    symbol: String,
    contextSnippet: String,
    contextFile: VirtualFile,
    flexible: Boolean,
    maxResults: Int
  ): List<SymbolSearchResult> {
    val psiFile = contextFile.findPsiFile(project)
      ?: throw SymbolResolutionException("context file AST not found")

    val document = psiFile.fileDocument
    val text = document.charsSequence

    // Only the first occurrence of the snippet in the file is used. If the snippet is missing,
    // resolution falls back to searching the whole context file.
    val snippetStartOffset = text.indexOf(contextSnippet)
    if (snippetStartOffset < 0) {
      // Snippet not found in file, fallback to resolving with context file only or global
      return resolveWithContextFile(project, symbol, contextFile, flexible, maxResults)
    }

    // Calculate offset of the symbol within the file using the snippet position
    val exactOffset = findSymbolOffsetInSnippet(contextSnippet, snippetStartOffset, symbol)
    
    val element = resolveAtOffset(psiFile, exactOffset)
      ?: throw SymbolResolutionException("symbol resolution failed")
    return listOf(SymbolSearchResult(element))
  }

  private fun findSymbolOffsetInSnippet(contextSnippet: String, snippetStartOffset: Int, symbol: String): Int {
    // Find the symbol text within the snippet
    val (snippetOffset, symbolToResolve) = findSymbolInSnippet(contextSnippet, symbol)
      ?: throw SymbolResolutionException("symbol not found in context snippet")
    
    // Resolve at the position of the simple name or property name
    val targetString = symbolToResolve.substringAfterLast('.').substringAfterLast('#')
    // lastIndexOf, so that in "a.b.foo" the offset points at the final simple name "foo" rather
    // than an earlier occurrence in the qualifier.
    val innerOffset = symbolToResolve.lastIndexOf(targetString)
    
    // This is an absolute file offset: where the snippet starts, plus where the symbol sits inside
    // the snippet, plus where the simple name sits inside the symbol. For example 100 + 7 + 4 =
    // 111.
    return snippetStartOffset + snippetOffset + innerOffset
  }

  private fun findSymbolInSnippet(contextSnippet: String, symbol: String): Pair<Int, String>? {
    val index = indexOfIdentifier(contextSnippet, symbol)
    if (index >= 0) return index to symbol

    val simpleName = if (symbol.isQualifiedName()) symbol.splitQualifiedName().second else symbol
    if (simpleName != symbol) {
      val simpleIdx = indexOfIdentifier(contextSnippet, simpleName)
      if (simpleIdx >= 0) return simpleIdx to simpleName
    }

    // The last fallback looks in the snippet for a property name derived from an accessor name.
    // The first candidate found wins.
    PropertyAccessorResolver.getCandidatePropertyNames(simpleName).forEach { prop ->
      val propIdx = indexOfIdentifier(contextSnippet, prop)
      if (propIdx >= 0) return propIdx to prop
    }

    return null
  }

  private fun indexOfIdentifier(text: String, name: String): Int {
    var idx = text.indexOf(name)
    while (idx >= 0 && idx < text.length) {
      val end = idx + name.length
      val before = idx == 0 || !Character.isJavaIdentifierPart(text[idx - 1])
      val after = end >= text.length || !Character.isJavaIdentifierPart(text[end])
      if (before && after) return idx
      idx = text.indexOf(name, idx + 1)
    }
    return -1
  }

  private fun resolveAtOffset(psiFile: com.intellij.psi.PsiFile, offset: Int): PsiElement? {
    val reference = psiFile.findReferenceAt(offset)
    // A reference is preferred over a declaration. navigationElement maps a compiled element to
    // its source when one is available.
    reference?.resolve()?.let { return it.navigationElement ?: it }
    
    val leaf = psiFile.findElementAt(offset)
    val nameOwner = PsiTreeUtil.getParentOfType(leaf, com.intellij.psi.PsiNameIdentifierOwner::class.java)
    // This only counts when the leaf is the declaration's own name identifier, not just any token
    // inside the declaration.
    if (nameOwner != null && nameOwner.nameIdentifier == leaf) {
      return nameOwner.navigationElement ?: nameOwner
    }
    return null
  }

  /**
   * Resolves the symbol within the context file, falling back to global resolution.
   */
  @RequiresReadLock
  private fun resolveWithContextFile(
    project: Project,
    symbol: String,
    contextFile: VirtualFile,
    flexible: Boolean,
    maxResults: Int
  ): List<SymbolSearchResult> {
    val psiFile = contextFile.findPsiFile(project)
      ?: throw SymbolResolutionException("context file AST not found")

    // Try local file resolution first
    val localResults = resolveInPsiFile(psiFile, symbol, maxResults)
    if (localResults.isNotEmpty()) {
      return localResults
    }

    // Then fallback to global resolution (includes everything in the project/libraries)
    return resolveGlobally(project, symbol, contextFile, flexible, maxResults)
  }

  /**
   * Processes a single PsiFile to resolve the symbol.
   */
  private fun resolveInPsiFile(
    psiFile: PsiFile,
    symbol: String,
    maxResults: Int
  ): List<SymbolSearchResult> {
    val symbols = LinkedHashSet<SymbolSearchResult>()
    val (qualifier, simpleName) =
      if (symbol.isQualifiedName()) symbol.splitQualifiedName() else "" to symbol

    val unmangledName = simpleName.substringBefore('$')
    // Property names derived from an accessor-style name let a query like "getFoo" also match
    // elements whose text is "foo". An element reached this way must still pass matchesAccessor
    // later.
    val propertyNames = PropertyAccessorResolver.getCandidatePropertyNames(simpleName).toSet()
    val isSetterQuery = simpleName.startsWith("set")

    PsiTreeUtil.processElements(
      psiFile,
      object : PsiElementProcessor<PsiElement> {
        override fun execute(element: PsiElement): Boolean {
          // Only elements named like the symbol, or like one of its property names, are candidates
          val matchedViaAccessor = when (element.text) {
            simpleName, unmangledName -> false
            in propertyNames -> true
            else -> return true
          }
          for (resolved in findCandidateElements(element)) {
            if (matchesSymbolOrInherited(
                simpleName, qualifier, symbol, isSetterQuery, resolved, matchedViaAccessor
              )
            ) {
              symbols.add(SymbolSearchResult(resolved))
            }
          }
          // Returning false stops the tree walk once maxResults distinct results exist. The set
          // also drops repeats when a declaration is reached both by reference and by name.
          return symbols.size < maxResults
        }
      }
    )
    return symbols.toList()
  }

  /**
   * Finds candidate PsiElements based on the given context at a specific PSI element position.
   */
  private fun findCandidateElements(element: PsiElement): List<PsiElement> {
    val result = mutableListOf<PsiElement>()

    // Process references
    element.findReferenceAt(0)?.resolve()?.let { resolved ->
      result.add(resolved.navigationElement ?: resolved)
    }

    // Process declarations
    val declaration = PsiTreeUtil.getParentOfType(element, PsiNameIdentifierOwner::class.java)
    if (declaration != null && declaration.nameIdentifier == element) {
      result.add(declaration.navigationElement ?: declaration)
    }

    return result
  }

  /**
   * Fallback function that attempts to resolve the symbol globally across all libraries
   * and the project.
   */
  @RequiresReadLock
  private fun resolveGlobally(
    project: Project,
    symbol: String,
    contextFile: VirtualFile? = null,
    flexible: Boolean = false,
    maxResults: Int = 1600
  ): List<SymbolSearchResult> {
    val module = contextFile?.let { ModuleUtilCore.findModuleForFile(it, project) }
    // Get scopes to search.
    // First, search only in classes explicitly in the module scopes.
    // This continues to the next scope only if no exact match in a more specific scope is found.
    // Then search with a broader set of scopes.
    val scopes =
      moduleScopesInProject(project, module) + listOf(ProjectScope.getLibrariesScope(project))

    val exact = mutableListOf<SymbolSearchResult>()
    val inexact = mutableListOf<SymbolSearchResult>()
    val inheritedExactMatches = LinkedHashSet<PsiElement>()

    for (scope in scopes) {
      val scopeResults = searchScope(project, symbol, scope, flexible, maxResults, inheritedExactMatches)
      if (scopeResults.isEmpty()) continue

      // An element counts as exact if its own name matches or if searchQualifiedMembers recorded
      // it as a strategy or inherited match. Those recorded elements may not satisfy isExactMatch
      // by name alone.
      val (scopeExact, scopeInexact) = scopeResults.partition { result ->
        result.element in inheritedExactMatches || result.element.isExactMatch(symbol)
      }
      exact += scopeExact
      inexact += scopeInexact

      // Stop at the first scope that yields an exact match, so module results shadow library ones.
      // Inexact results from earlier scopes are kept, and exact results are listed before inexact
      // ones.
      if (scopeExact.isNotEmpty()) break
    }
    return (exact + inexact).take(maxResults)
  }

  private fun searchScope(
    project: Project,
    symbol: String,
    scope: GlobalSearchScope,
    flexible: Boolean,
    maxResults: Int,
    inheritedExactMatches: MutableSet<PsiElement>
  ): List<SymbolSearchResult> {
    val scopeResults = mutableListOf<SymbolSearchResult>()
    // If the symbol is qualified or starts with an uppercase letter, it is likely
    // a class reference or imported class, so search for classes first.
    // Otherwise, search for symbols (methods, fields, properties, etc.) first.
    val isQualified = symbol.isQualifiedName()
    // symbol is non-blank here because resolveAll trims it and returns early on blank, so index 0
    // exists.
    val startsWithUpper = symbol[0].isUpperCase()

    if (isQualified || startsWithUpper) {
      // Find qualified and unqualified class/object matches
      val classes = findClasses(project, symbol, scope, flexible, maxResults)
      scopeResults += classes.map { SymbolSearchResult(it) }

      // If the symbol is qualified and more results are allowed,
      // also search for qualified members.
      if (scopeResults.size < maxResults && isQualified) {
        // The remaining budget is passed on, so classes plus members stay within maxResults.
        scopeResults +=
          searchQualifiedMembers(project, symbol, scope, flexible, maxResults - scopeResults.size, inheritedExactMatches)
      }
    }

    // Symbol search always runs while budget remains, even after class hits, so members named like
    // the query are included.
    if (scopeResults.size < maxResults) {
      val symbols = findSymbols(project, symbol, scope, flexible, maxResults - scopeResults.size)
      scopeResults += symbols.map { SymbolSearchResult(it) }
    }
    return scopeResults
  }

  private fun searchQualifiedMembers(
    project: Project,
    symbol: String,
    scope: GlobalSearchScope,
    flexible: Boolean,
    maxResults: Int,
    inheritedExactMatches: MutableSet<PsiElement>
  ): List<SymbolSearchResult> {
    val (qualifier, simpleName) = symbol.splitQualifiedName()
    val strategy = QualifiedNameSearchStrategy.getSearchStrategy(qualifier, simpleName)

    // With a strategy, a search key chosen by the strategy is looked up and validated against the
    // qualifier. Without one, the simple name is validated against the full symbol.
    val (searchKey, searchSymbol) = if (strategy != null) {
      // For special strategies, search for the strategy's symbol
      // and validate against the qualifier.
      strategy.symbolToSearch to qualifier
    } else {
      // Otherwise, search for simpleName and validate against the full symbol.
      simpleName to symbol
    }

    val candidates = if (strategy != null) {
      val classes = findClasses(project, searchKey, scope, flexible, maxResults)
      // Symbol search runs only when no class matches the strategy key.
      classes.ifEmpty { findSymbols(project, searchKey, scope, flexible, maxResults) }
    } else {
      findSymbols(project, searchKey, scope, flexible, maxResults)
    }

    return mutableListOf<SymbolSearchResult>().apply {
      collectMatches(searchSymbol, flexible, strategy, this, inheritedExactMatches, maxResults, candidates)

      if (isEmpty() && strategy == null) {
        val isSetterSearch = searchKey.startsWith("set")
        val propCandidates = mutableListOf<PsiElement>()

        for (candidateName in PropertyAccessorResolver.getCandidatePropertyNames(searchKey)) {
          // Accessor candidates are always looked up strictly, whatever the flexible flag is.
          val found = findSymbols(project, candidateName, scope, false, maxResults)
          .filter { PropertyAccessorResolver.matchesAccessor(it, searchKey) }
          propCandidates += found

          collectMatches(
            searchSymbol, flexible, strategy, this, inheritedExactMatches,
            maxResults, found, includeSetters = isSetterSearch
          )
          if (size >= maxResults) break
        }

        // Inheritance is tried only when neither direct nor accessor matches succeeded.
        if (isEmpty()) {
          for (element in candidates + propCandidates) {
            if (MemberInheritanceResolver.isInherited(element, qualifier)) {
              // Inherited members are added without a strategy.
              add(SymbolSearchResult(element, null))
              inheritedExactMatches.add(element)
              if (size >= maxResults) break
            }
          }
        }
      }
    }
  }

  private fun matchesSymbolOrInherited(
    simpleName: String,
    qualifier: String,
    symbol: String,
    isSetterSearch: Boolean,
    resolved: PsiElement,
    matchedViaProperty: Boolean
  ): Boolean {
    // An accessor hit must really correspond to an accessor of the queried name.
    if (matchedViaProperty && !PropertyAccessorResolver.matchesAccessor(resolved, simpleName)) return false
    // With no qualifier, any name hit is accepted.
    if (qualifier.isEmpty()) return true

    val fqName = getEffectiveQualifiedName(resolved) ?: ""
    return qualifiedNamesMatch(
      fqName, symbol, false, matchedViaProperty && isSetterSearch,
      PropertyAccessorResolver.isProperty(resolved)
    ) || MemberInheritanceResolver.isInherited(resolved, qualifier)
  }

  private fun collectMatches(
    symbolToMatch: String,
    flexible: Boolean,
    strategy: QualifiedNameSearchStrategy.SearchStrategy?,
    matchedSymbols: MutableList<SymbolSearchResult>,
    inheritedExactMatches: MutableSet<PsiElement>,
    maxResults: Int,
    candidates: List<PsiElement>,
    includeSetters: Boolean = false
  ) {
    for (candidate in candidates) {
      // Candidates with no qualified name cannot be validated and are skipped.
      val fqName = getEffectiveQualifiedName(candidate) ?: continue
      if (!qualifiedNamesMatch(
          fqName,
          symbolToMatch,
          flexible,
          includeSetters,
          PropertyAccessorResolver.isProperty(candidate)
        )
      ) {
        continue
      }
      // The strategy may replace the candidate, and the replacement is the element recorded as
      // exact.
      val result = strategy?.adjustment?.invoke(candidate) ?: candidate
      matchedSymbols.add(SymbolSearchResult(result, strategy))
      if (strategy != null) {
        inheritedExactMatches.add(result)
      }
      if (matchedSymbols.size >= maxResults) {
        break
      }
    }
  }
}
