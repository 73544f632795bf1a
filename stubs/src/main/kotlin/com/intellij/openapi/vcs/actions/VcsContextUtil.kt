// Stand-in for the platform's VCS action context (com.intellij.openapi.vcs.actions.VcsContextUtil):
// the file of the context, as the stand-in host's editor gives it.
package com.intellij.openapi.vcs.actions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.vcs.FilePath
import com.intellij.vcsUtil.VcsUtil

object VcsContextUtil {
  /**
   * Only VIRTUAL_FILE here; the platform also reads selected file arrays.
   */
  @JvmStatic
  fun selectedFilePaths(dataContext: DataContext): List<FilePath> = listOfNotNull(CommonDataKeys.VIRTUAL_FILE.getData(dataContext)?.let(VcsUtil::getFilePath))
}
