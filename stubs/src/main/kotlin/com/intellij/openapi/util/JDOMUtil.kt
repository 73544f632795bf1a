// Stand-in for the IntelliJ Platform's JDOMUtil (com.intellij.openapi.util): reads XML text into
// org.jdom elements and writes them back. The core jar's org.jdom classes keep their constructors
// protected, so the elements are made through small subclasses.
package com.intellij.openapi.util

import java.io.Reader
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.jdom.Attribute
import org.jdom.Element
import org.jdom.Namespace
import org.jdom.Text
import org.xml.sax.InputSource

object JDOMUtil {
  @JvmStatic
  fun load(reader: Reader): Element =
    toJdom(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(reader)).documentElement)

  @JvmStatic
  fun load(text: String): Element = load(StringReader(text))

  /** The element as XML text, indented by two spaces a level. */
  @JvmStatic
  fun writeElement(element: Element): String = StringBuilder().also { write(element, it, "") }.toString().trimEnd()

  @JvmStatic
  fun element(name: String): Element = NamedElement(name)

  @JvmStatic
  fun setAttribute(element: Element, name: String, value: String): Element = element.setAttribute(NamedAttribute(name, value))

  @JvmStatic
  fun addText(element: Element, text: String): Element = element.addContent(PlainText(text))

  private fun toJdom(node: org.w3c.dom.Element): Element {
    // The qualified tag name becomes the element name with no namespace, where the platform's
    // parser keeps namespaces apart.
    val element = element(node.tagName)
    for (i in 0 until node.attributes.length) setAttribute(element, node.attributes.item(i).nodeName, node.attributes.item(i).nodeValue)
    for (i in 0 until node.childNodes.length) {
      when (val child = node.childNodes.item(i)) {
        is org.w3c.dom.Element -> element.addContent(toJdom(child))
        is org.w3c.dom.Text -> child.data.takeIf { it.isNotBlank() }?.let { addText(element, it) }
      }
    }
    return element
  }

  private fun write(element: Element, out: StringBuilder, indent: String) {
    out.append(indent).append('<').append(element.name)
    element.attributes.forEach { out.append(' ').append(it.name).append("=\"").append(escape(it.value)).append('"') }
    val children = element.children
    // With child elements present, this text is not written; the platform writes mixed content in
    // full.
    val text = element.content.filterIsInstance<Text>().joinToString("") { it.text }
    when {
      children.isEmpty() && text.isEmpty() -> out.append("/>\n")
      children.isEmpty() -> out.append('>').append(escape(text)).append("</").append(element.name).append(">\n")
      else -> {
        out.append(">\n")
        children.forEach { write(it, out, "$indent  ") }
        out.append(indent).append("</").append(element.name).append(">\n")
      }
    }
  }

  private fun escape(text: String) =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  private class NamedElement(name: String) : Element() {
    init {
      this.name = name
      this.namespace = Namespace.NO_NAMESPACE
    }
  }

  private class NamedAttribute(name: String, value: String) : Attribute() {
    init {
      this.name = name
      this.value = value
      this.namespace = Namespace.NO_NAMESPACE
    }
  }

  private class PlainText(text: String) : Text() {
    init {
      value = text
    }
  }
}
