// Stand-in for the platform's parameters of a name lookup (com.intellij.util.indexing): the
// pattern typed, the name looked up and the scope to look in.
package com.intellij.util.indexing

import com.intellij.psi.search.GlobalSearchScope

class FindSymbolParameters(val completePattern: String, val localPatternName: String, val searchScope: GlobalSearchScope)
