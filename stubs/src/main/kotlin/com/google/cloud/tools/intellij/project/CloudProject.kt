// Stand-in for the maker's Cloud tools' project type (com.google.cloud.tools.intellij.project): a
// Cloud project by its name and ID.
package com.google.cloud.tools.intellij.project

data class CloudProject(val projectName: String, val projectId: String)
