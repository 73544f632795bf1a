// Stand-in for Android lint's TOML model: a client's TOML parser, documents, tables and literal
// values, read with the served tomlj.
package com.android.tools.lint.client.api

import java.io.File
import org.tomlj.Toml
import org.tomlj.TomlTable

open class LintClient {
  open val tomlParser: LintTomlParser = LintTomlParser()
}

open class LintTomlParser {
  fun parse(file: File, contents: CharSequence): LintTomlDocument = LintTomlDocument(file, Toml.parse(contents.toString()))
}

class LintTomlDocument(val file: File, private val table: TomlTable) {
  fun getValue(key: String): LintTomlValue? = LintTomlValue.of(table.get(listOf(key)))
}

open class LintTomlValue(open val actualValue: Any?) {
  companion object {
    fun of(value: Any?): LintTomlValue? = when (value) {
      null -> null
      is TomlTable -> LintTomlMapValue(value)
      else -> LintTomlLiteralValue(value)
    }
  }
}

class LintTomlLiteralValue(value: Any) : LintTomlValue(value)

class LintTomlMapValue(private val table: TomlTable) : LintTomlValue(table) {
  val mappedValues: Map<String, LintTomlValue> get() = table.keySet().associateWith { get(it)!! }

  fun get(key: String): LintTomlValue? = of(table.get(listOf(key)))
}
