// Stand-in for the platform's XML files (com.intellij.psi.xml.XmlFile): a file's text read as a JDOM
// document (the core's org.jdom).
package com.intellij.psi.xml

import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vfs.VirtualFile
import org.jdom.Element

class XmlFile(val virtualFile: VirtualFile, val text: String) {
  /** The root element, or null when the text is no well-formed XML. */
  val rootTag: Element? by lazy { runCatching { JDOMUtil.load(text) }.getOrNull() }
}
