// Stand-in for the IDE's settings store: keeps the state of each PersistentStateComponent in XML
// files, application-level ones under <config>/options (config is -Dstandin.config, by default
// ~/.standin-host/config) and project-level ones under <project>/.idea, in the platform's
// <component name="..."><option name="..." value="..."/></component> form. Loading is done by the
// core's own XML bean binding; saving writes the same form (XmlSerializer.writeBean).
package com.intellij.idea

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.XmlSerializer
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.jdom.Element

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
      XmlSerializer.getBeanBinding(state.javaClass).deserializeInto(state, element)
      component.loadState(state)
    }
    component.initializeComponent()
  }

  /** Writes the state of every stateful service created so far to its file. */
  fun saveAll() {
    val byFile = linkedMapOf<Path, MutableMap<String, String>>()
    for ((component, projectDir) in synchronized(components) { components.toList() }) {
      val (name, file) = location(component, projectDir) ?: continue
      val state = component.getState() ?: continue
      val element = JDOMUtil.setAttribute(JDOMUtil.element("component"), "name", name)
      byFile.getOrPut(file) { readComponents(file).mapValues { JDOMUtil.writeElement(it.value) }.toMutableMap() }[name] =
        JDOMUtil.writeElement(XmlSerializer.writeBean(state, element))
    }
    for ((file, elements) in byFile) {
      val root = if (file.startsWith(configDir)) "application" else "project"
      Files.createDirectories(file.parent)
      // Each call rewrites every file that holds a created component, with a bare <project> root
      // where the IDE writes <project version="4">.
      Files.writeString(file, "<$root>\n" + elements.values.joinToString("\n") { it.prependIndent("  ") } + "\n</$root>\n")
    }
  }

  private fun readComponents(file: Path): Map<String, Element> {
    if (!Files.exists(file)) return emptyMap()
    return JDOMUtil.load(Files.readString(file)).children.filter { it.name == "component" }.associateBy { it.getAttributeValue("name") }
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
}
