// Stand-in for the IntelliJ Platform's proxy settings (com.intellij.util.net.ProxySettings): the
// stand-in host has no proxy settings page, so the configuration is the JVM's proxy properties.
package com.intellij.util.net

import com.intellij.openapi.components.Service

@Service(Service.Level.APP)
class ProxySettings {
  /** The proxies the JVM's system properties name, or "no proxy". */
  val proxyConfiguration: String
    get() =
      listOf("http", "https", "socks")
        .mapNotNull { scheme -> System.getProperty(if (scheme == "socks") "socksProxyHost" else "$scheme.proxyHost")?.let { "$scheme=$it:" + System.getProperty(if (scheme == "socks") "socksProxyPort" else "$scheme.proxyPort", "") } }
        .ifEmpty { listOf("no proxy") }
        .joinToString(", ")
}
