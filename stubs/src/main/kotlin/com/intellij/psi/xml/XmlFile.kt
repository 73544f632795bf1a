// Stand-in for the platform's XML PSI (com.intellij.psi.xml): an XML file and its tags, read with the
// JDK's namespace-aware XML parser (see com.intellij.idea.StandinXml, the language that makes them).
package com.intellij.psi.xml

import com.intellij.psi.PsiFile
import org.w3c.dom.Element

interface XmlFile : PsiFile {
  /** The document's root element, or null if the text is not well-formed XML. */
  val rootTag: XmlTag?
}

class XmlTag(private val element: Element) {
  val name: String
    get() = element.tagName

  /** The attribute [name] (with its prefix, such as `android:name`), or null. */
  fun getAttributeValue(name: String): String? = if (element.hasAttribute(name)) element.getAttribute(name) else null

  /** The attribute [name] of the namespace [namespace], or null. */
  fun getAttributeValue(name: String, namespace: String): String? = if (element.hasAttributeNS(namespace, name)) element.getAttributeNS(namespace, name) else null
}
