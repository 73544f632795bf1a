// Stand-in for the platform's diff request (com.intellij.diff.requests.SimpleDiffRequest): two
// contents to compare, with a title and one for each side.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

class SimpleDiffRequest(val title: String?, val content1: DiffContent, val content2: DiffContent, val title1: String?, val title2: String?)
