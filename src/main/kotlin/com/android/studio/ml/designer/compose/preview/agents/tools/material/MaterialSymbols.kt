/*
 * Talks to a Material Symbols HTTP service whose base address comes from a JVM system property.
 * Each call builds a URL, sends a blocking GET and returns the body text. It fails with
 * IllegalStateException when no address is set or when the answer is not 200. For example,
 * downloadMaterialSymbolSvg("home", "FILL 1") requests /symbols/home.svg?settings=FILL+1, and a
 * null settings value adds no query. The search joins its keywords with spaces into one encoded q
 * parameter and reads one name per non-blank line.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The icon service's address, given by the IDE (-Dsml.materialSymbols.url). */
private fun baseUrl(): String =
  System.getProperty("sml.materialSymbols.url") ?: throw IllegalStateException("No Material Symbols service is configured (sml.materialSymbols.url)")

/**
 * Sends a GET for baseUrl() + path with a new HttpClient and returns the body as a string, so
 * callers must stay off the UI thread.
 */
private fun fetch(path: String): String {
  val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString())
  // Any status other than 200, redirects included, becomes an exception naming the status and the
  // path.
  if (response.statusCode() != 200) throw IllegalStateException("The Material Symbols service answered ${response.statusCode()} for $path")
  return response.body()
}

/** The names of the symbols that match any of [keywords]. */
internal fun searchMaterialSymbols(keywords: List<String>): List<String> =
  fetch("/search?q=" + URLEncoder.encode(keywords.joinToString(" "), Charsets.UTF_8)).lines().filter { it.isNotBlank() }

/** The SVG of the symbol [name] in the variant [settings]. */
internal fun downloadMaterialSymbolSvg(name: String, settings: String?): String =
  fetch("/symbols/" + URLEncoder.encode(name, Charsets.UTF_8) + ".svg" + (settings?.let { "?settings=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: ""))
