// Stand-in for the Android tools' resource repositories (com.android.ide.common.resources): the
// resources of `res` folders, read from their files: each file of a folder such as `layout/` or
// `drawable-night/`, and each entry of the XML files of `values*/`.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceReference
import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.resources.ResourceType
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.intellij.openapi.util.JDOMUtil
import java.io.File
import org.jdom.Element
import org.jdom.Text

/** One definition of a resource, in the folder configuration of its file. */
class ResourceItem(val reference: ResourceReference, val configuration: FolderConfiguration, val resourceValue: ResourceValue?, val source: File) {
  val name: String
    get() = reference.name

  val type: ResourceType
    get() = reference.resourceType

  /** The library that defines the item; null for the project's own resources, the only ones here. */
  val libraryName: String?
    get() = null
}

class ResourceRepository(private val items: List<ResourceItem>) {
  fun getResources(namespace: ResourceNamespace, type: ResourceType): ListMultimap<String, ResourceItem> =
    ArrayListMultimap.create<String, ResourceItem>().also { map ->
      items.filter { it.reference.namespace == namespace && it.type == type }.forEach { map.put(it.name, it) }
    }

  fun getResources(reference: ResourceReference): List<ResourceItem> = items.filter { it.reference == reference }

  companion object {
    /** The resources of the [resDirs] folders, in the app's namespace. */
    fun read(resDirs: List<File>): ResourceRepository =
      ResourceRepository(resDirs.flatMap { it.listFiles()?.sorted().orEmpty() }.filter { it.isDirectory }.flatMap(::readFolder))

    private fun readFolder(folder: File): List<ResourceItem> {
      val config = FolderConfiguration.getConfigForFolder(folder.name)
      val files = folder.listFiles()?.filter { it.isFile }?.sorted().orEmpty()
      val folderType = folder.name.substringBefore('-')
      if (folderType != "values") {
        val type = ResourceType.fromClassName(folderType) ?: return emptyList()
        // IDs declared inline with `@+id/` in layout files give no items here, unlike the Android
        // tools' repositories, which add them as ID resources.
        return files.map { file -> item(type, file.name.substringBefore('.'), config, file) { ResourceValue(it, file.path) } }
      }
      return files.filter { it.extension == "xml" }.flatMap { file ->
        val root = runCatching { JDOMUtil.load(file.readText()) }.getOrNull() ?: return@flatMap emptyList()
        root.children.flatMap { valueItems(it, config, file) }
      }
    }

    private fun valueItems(element: Element, config: FolderConfiguration, file: File): List<ResourceItem> {
      val name = element.getAttributeValue("name") ?: return emptyList()
      val type =
        when (element.name) {
          "item" -> element.getAttributeValue("type")?.let { ResourceType.fromClassName(it) }
          "declare-styleable" -> ResourceType.STYLEABLE
          "string-array", "integer-array" -> ResourceType.ARRAY
          else -> ResourceType.fromClassName(element.name)
        } ?: return emptyList()
      val item =
        if (type == ResourceType.STYLE) {
          val parent = element.getAttributeValue("parent") ?: name.substringBeforeLast('.', "")
          val items = element.children.filter { it.name == "item" }.associate { it.getAttributeValue("name").orEmpty() to text(it) }
          item(type, name, config, file) { StyleResourceValue(it, parent.ifEmpty { null }, items) }
        } else {
          item(type, name, config, file) { ResourceValue(it, text(element).ifEmpty { null }) }
        }
      // The attributes a styleable declares are attributes of the app too.
      val attrs = if (type == ResourceType.STYLEABLE) element.children.filter { it.name == "attr" }.flatMap { valueItems(it, config, file) } else emptyList()
      return listOf(item) + attrs
    }

    private fun text(element: Element): String = element.content.filterIsInstance<Text>().joinToString("") { it.text }.trim()

    private fun item(type: ResourceType, name: String, config: FolderConfiguration, file: File, value: (ResourceReference) -> ResourceValue): ResourceItem {
      val reference = ResourceReference(ResourceNamespace.RES_AUTO, type, name)
      return ResourceItem(reference, config, value(reference), file)
    }
  }
}
