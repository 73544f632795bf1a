// Stand-in for the IDE's settings store: keeps the state of each PersistentStateComponent in XML
// files, application-level ones under <config>/options (config is -Dstandin.config, by default
// ~/.standin-host/config) and project-level ones under <project>/.idea, in the platform's
// <component name="..."><option name="..." value="..."/></component> form. Loading is done by the
// core's own XML bean binding; saving writes the same form from the state's bean properties.
package com.intellij.idea

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.util.xml.dom.XmlElement
import com.intellij.util.xmlb.XmlSerializer
import com.intellij.util.xmlb.annotations.Tag
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

class StandinStateStore(
  val configDir: Path =
    Paths.get(System.getProperty("standin.config") ?: (System.getProperty("user.home") + "/.standin-host/config"))
) {
  private val components = mutableListOf<Pair<PersistentStateComponent<*>, Path?>>()

  fun fileFor(storage: String, projectDir: Path?): Path =
    when {
      projectDir == null -> configDir.resolve("options").resolve(storage)
      storage == "\$WORKSPACE_FILE\$" -> projectDir.resolve(".idea/workspace.xml")
      storage == "\$PROJECT_FILE\$" -> projectDir.resolve(".idea/misc.xml")
      else -> projectDir.resolve(".idea").resolve(storage)
    }

  private fun location(component: PersistentStateComponent<*>, projectDir: Path?): Pair<String, Path>? {
    val state = component.javaClass.getAnnotation(State::class.java) ?: return null
    val storage = state.storages.firstOrNull()?.value?.takeIf { it.isNotEmpty() } ?: "other.xml"
    return state.name to fileFor(storage, projectDir)
  }

  /** Called when a service is created: loads its stored state, if any. */
  fun load(service: Any, projectDir: Path?) {
    @Suppress("UNCHECKED_CAST")
    val component = service as? PersistentStateComponent<Any> ?: return
    val (name, file) = location(component, projectDir) ?: return
    synchronized(components) { components += component to projectDir }
    val element = readComponents(file)[name]
    if (element == null) {
      component.noStateLoaded()
    } else {
      val state = component.getState() ?: stateClass(component.javaClass).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
      XmlSerializer.getBeanBinding(state.javaClass).deserializeInto(state, toXmlElement(element))
      component.loadState(state)
    }
    component.initializeComponent()
  }

  /** Writes the state of every stateful service created so far to its file. */
  fun saveAll() {
    val byFile = linkedMapOf<Path, Pair<Document, MutableMap<String, Element>>>()
    for ((component, projectDir) in synchronized(components) { components.toList() }) {
      val (name, file) = location(component, projectDir) ?: continue
      val state = component.getState() ?: continue
      val (doc, elements) = byFile.getOrPut(file) { newDocument().let { it to readComponents(file).mapValues { (_, e) -> it.importNode(e, true) as Element }.toMutableMap() } }
      elements[name] = writeBean(doc, state, doc.createElement("component")).also { it.setAttribute("name", name) }
    }
    for ((file, pair) in byFile) {
      val (doc, elements) = pair
      val root = doc.createElement(if (file.startsWith(configDir)) "application" else "project")
      doc.appendChild(root)
      elements.values.forEach { root.appendChild(it) }
      Files.createDirectories(file.parent)
      val transformer = TransformerFactory.newInstance().newTransformer()
      transformer.setOutputProperty(OutputKeys.INDENT, "yes")
      Files.newOutputStream(file).use { transformer.transform(DOMSource(doc), StreamResult(it)) }
    }
  }

  private fun newDocument(): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()

  private fun readComponents(file: Path): Map<String, Element> {
    if (!Files.exists(file)) return emptyMap()
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).documentElement
    return children(root).filter { it.tagName == "component" }.associateBy { it.getAttribute("name") }
  }

  private fun children(e: Element): List<Element> =
    (0 until e.childNodes.length).mapNotNull { e.childNodes.item(it) as? Element }

  private fun toXmlElement(e: Element): XmlElement {
    val attributes = (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }
    val kids = children(e)
    return XmlElement(e.tagName, attributes, kids.map { toXmlElement(it) }, if (kids.isEmpty()) e.textContent?.takeIf { it.isNotBlank() } else null)
  }

  private fun stateClass(cls: Class<*>): Class<*> {
    var c: Class<*>? = cls
    while (c != null) {
      for (type in listOf(c.genericSuperclass) + c.genericInterfaces) {
        if (type is ParameterizedType && PersistentStateComponent::class.java.isAssignableFrom(type.rawType as Class<*>)) {
          (type.actualTypeArguments[0] as? Class<*>)?.let { return it }
        }
      }
      c = c.superclass
    }
    error("Cannot find the state class of $cls")
  }

  /** Writes a bean's properties in the form the core's bean binding reads back. */
  private fun writeBean(doc: Document, bean: Any, into: Element): Element {
    for (binding in XmlSerializer.getBeanBinding(bean.javaClass).bindings.orEmpty()) {
      val value = binding.accessor.read(bean) ?: continue
      val option = doc.createElement("option")
      option.setAttribute("name", binding.accessor.name)
      writeValue(doc, value, option)
      into.appendChild(option)
    }
    return into
  }

  private fun writeValue(doc: Document, value: Any, option: Element) {
    when {
      isSimple(value) -> option.setAttribute("value", simple(value))
      value is Collection<*> -> {
        val list = doc.createElement(if (value is Set<*>) "set" else "list")
        value.filterNotNull().forEach { list.appendChild(writeItem(doc, it)) }
        option.appendChild(list)
      }
      value is Map<*, *> -> {
        val map = doc.createElement("map")
        for ((k, v) in value) {
          val entry = doc.createElement("entry")
          entry.setAttribute("key", k.toString())
          if (v != null && isSimple(v)) entry.setAttribute("value", simple(v))
          else if (v != null) entry.appendChild(doc.createElement("value").also { it.appendChild(writeItem(doc, v)) })
          map.appendChild(entry)
        }
        option.appendChild(map)
      }
      else -> option.appendChild(writeItem(doc, value))
    }
  }

  private fun isSimple(v: Any) = v is String || v is Number || v is Boolean || v is Char || v is Enum<*>

  private fun simple(v: Any) = (v as? Enum<*>)?.name ?: v.toString()

  private fun writeItem(doc: Document, item: Any): Element =
    if (isSimple(item)) doc.createElement("option").also { it.setAttribute("value", simple(item)) }
    else writeBean(doc, item, doc.createElement(item.javaClass.getAnnotation(Tag::class.java)?.value?.takeIf { it.isNotEmpty() } ?: item.javaClass.simpleName))
}
