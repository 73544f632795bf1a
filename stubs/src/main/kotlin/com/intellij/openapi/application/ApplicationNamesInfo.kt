// Stand-in for the IntelliJ Platform's product names (com.intellij.openapi.application.ApplicationNamesInfo):
// the core jar holds a copy stripped of getInstance and the names, so this one comes first on the
// class path. Like the platform's, it reads the names from the product's ApplicationInfo.xml (the file
// -Didea.application.info.value names, or the idea/ApplicationInfo.xml resource), and fails when there
// is none, as in the stand-in host, whose callers then use their own default name.
package com.intellij.openapi.application

import com.intellij.util.xml.dom.readXmlAsModel
import com.intellij.util.xml.dom.XmlElement
import java.nio.file.Files
import java.nio.file.Paths

class ApplicationNamesInfo private constructor(data: XmlElement) {
  private val names: XmlElement? = data.getChild("names")

  val fullProductName: String?
    get() = names?.let { it.getAttributeValue("fullname", it.getAttributeValue("product")) }

  companion object {
    @Volatile private var instance: ApplicationNamesInfo? = null

    @JvmStatic fun getAppInfoData(): String = ""

    @JvmStatic
    @Synchronized
    fun initAndGetRawData(): XmlElement {
      val file = System.getProperty("idea.application.info.value")
      val data =
        if (file != null) Files.newInputStream(Paths.get(file)).use { readXmlAsModel(it) }
        else {
          val path = "idea/" + System.getProperty("idea.platform.prefix", "").let { if (it == "idea") "" else it } + "ApplicationInfo.xml"
          (ApplicationNamesInfo::class.java.classLoader.getResourceAsStream(path) ?: throw RuntimeException("Resource not found: $path")).use { readXmlAsModel(it) }
        }
      if (instance == null) instance = ApplicationNamesInfo(data)
      return data
    }

    @JvmStatic fun getInstance(): ApplicationNamesInfo = instance ?: initAndGetRawData().let { instance!! }
  }
}
