// Stand-in for the Android tools' Google Maven repository client: reads a Maven repository over HTTP
// at `-Dsml.mavenRepository.url` (set by the host to the stand-in repository server): a group is
// known when it has a `group-index.xml`, an artifact's versions come from its `maven-metadata.xml`,
// its dependencies from its POM (BOM entries from its dependency management).
package com.android.ide.common.repository

import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.RichVersion
import com.android.ide.common.gradle.Version
import java.net.HttpURLConnection
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

open class GoogleMavenRepository(private val baseUrl: String = System.getProperty("sml.mavenRepository.url").orEmpty()) {
  private fun fetch(path: String): String? {
    // With the property unset, every lookup here finds nothing (no group, no versions, no
    // dependencies), whereas the Android tools' client reads Google's Maven repository.
    if (baseUrl.isEmpty()) return null
    val connection = URI("${baseUrl.trimEnd('/')}/$path").toURL().openConnection() as HttpURLConnection
    return try {
      if (connection.responseCode == 200) connection.inputStream.reader().readText() else null
    } catch (e: java.io.IOException) {
      null
    } finally {
      connection.disconnect()
    }
  }

  private fun groupPath(groupId: String) = groupId.replace('.', '/')

  fun hasGroupId(groupId: String): Boolean = fetch("${groupPath(groupId)}/group-index.xml") != null

  /** The artifact's versions, oldest first. */
  fun findVersions(groupId: String, artifactId: String): List<Version> {
    val xml = fetch("${groupPath(groupId)}/$artifactId/maven-metadata.xml") ?: return emptyList()
    return elements(parse(xml), "version").map { Version.parse(it.textContent) }.sorted()
  }

  fun findDependencies(groupId: String, artifactId: String, version: Version, requiredScope: String): List<Dependency> {
    val pom = fetch("${groupPath(groupId)}/$artifactId/$version/$artifactId-$version.pom") ?: return emptyList()
    return elements(parse(pom), "dependency").mapNotNull { dependency ->
      fun child(name: String) = elements(dependency, name).firstOrNull()?.textContent?.trim()
      val scope = child("scope") ?: "compile"
      if (requiredScope.isNotEmpty() && scope != requiredScope) return@mapNotNull null
      Dependency(child("groupId"), child("artifactId") ?: return@mapNotNull null, child("version")?.let { RichVersion.parse(it) })
    }
  }

  private fun parse(xml: String): Element =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).documentElement

  private fun elements(parent: Element, name: String): List<Element> {
    val nodes = parent.getElementsByTagName(name)
    return (0 until nodes.length).map { nodes.item(it) as Element }
  }
}
