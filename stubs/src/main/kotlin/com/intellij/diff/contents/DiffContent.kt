// Stand-in for the platform's diff contents (com.intellij.diff.contents): the text of one side of a diff.
package com.intellij.diff.contents

interface DiffContent

class DocumentContent(val text: String) : DiffContent
