// Stand-in for the IntelliJ Platform's XmlSerializer (com.intellij.util.xmlb). The core jar holds a
// copy stripped to getBeanBinding; the plug-in also serializes and deserializes beans, so this copy,
// first on the class path, keeps getBeanBinding as the core has it (the core's own bindings read XML
// into beans) and adds serialize, which writes a bean's properties in the form those bindings read:
// <option name="..." value="..."/>, lists and sets as <list>/<set>, maps as <map><entry .../></map>,
// nested beans by their tag, @OptionTag converters applied.
package com.intellij.util.xmlb

import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Tag
import org.jdom.Element

object XmlSerializer {
  @JvmStatic
  fun getBeanBinding(aClass: Class<*>): BeanBinding = XmlSerializerImpl.serializer.getRootBinding(aClass, aClass) as BeanBinding

  @JvmStatic
  fun <T : Any> deserialize(element: Element, aClass: Class<T>): T {
    val bean = aClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    getBeanBinding(aClass).deserializeInto(bean, element)
    return bean
  }

  /** The bean as an element named by its @Tag or its class's simple name. */
  @JvmStatic
  fun serialize(bean: Any): Element = writeBean(bean, JDOMUtil.element(tagName(bean.javaClass)))

  /** Writes [bean]'s properties into [into]. */
  @JvmStatic
  fun writeBean(bean: Any, into: Element): Element {
    for (binding in getBeanBinding(bean.javaClass).bindings.orEmpty()) {
      val accessor = binding.accessor
      val value = accessor.read(bean) ?: continue
      val optionTag = accessor.getAnnotation(OptionTag::class.java)
      val option = JDOMUtil.element("option")
      JDOMUtil.setAttribute(option, "name", optionTag?.value?.takeIf { it.isNotEmpty() } ?: accessor.name)
      val converter = optionTag?.converter?.java?.takeIf { it != Converter::class.java }
      if (converter != null) {
        JDOMUtil.setAttribute(option, "value", convert(converter, value))
      } else {
        writeValue(value, option)
      }
      into.addContent(option)
    }
    return into
  }

  /** Converter.toString, which the core jar's Converter declares in its metadata only. */
  private fun convert(converterClass: Class<*>, value: Any): String {
    val converter = converterClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    val method = converterClass.methods.first { it.name == "toString" && it.parameterCount == 1 }
    return method.invoke(converter, value) as String? ?: ""
  }

  private fun writeValue(value: Any, option: Element) {
    when {
      isSimple(value) -> JDOMUtil.setAttribute(option, "value", simple(value))
      value is Collection<*> -> {
        val list = JDOMUtil.element(if (value is Set<*>) "set" else "list")
        value.filterNotNull().forEach { list.addContent(writeItem(it)) }
        option.addContent(list)
      }
      value is Map<*, *> -> {
        val map = JDOMUtil.element("map")
        for ((k, v) in value) {
          val entry = JDOMUtil.element("entry")
          JDOMUtil.setAttribute(entry, "key", k.toString())
          if (v != null && isSimple(v)) JDOMUtil.setAttribute(entry, "value", simple(v))
          else if (v != null) entry.addContent(JDOMUtil.element("value").addContent(writeItem(v)))
          map.addContent(entry)
        }
        option.addContent(map)
      }
      else -> option.addContent(serialize(value))
    }
  }

  private fun isSimple(v: Any) = v is String || v is Number || v is Boolean || v is Char || v is Enum<*>

  private fun simple(v: Any) = (v as? Enum<*>)?.name ?: v.toString()

  private fun writeItem(item: Any): Element =
    if (isSimple(item)) JDOMUtil.setAttribute(JDOMUtil.element("option"), "value", simple(item)) else serialize(item)

  private fun tagName(aClass: Class<*>): String =
    aClass.getAnnotation(Tag::class.java)?.value?.takeIf { it.isNotEmpty() } ?: aClass.simpleName
}
