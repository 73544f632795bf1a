package com.android.studio.ml.npa.tools.import_.flutter

import com.android.studio.ml.npa.tools.import_.common.AndroidResourceMigrationUtils
import com.android.studio.ml.npa.tools.import_.common.ImportedResourceWriter
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Transpiles the widget trees of a Dart file's build methods into a Jetpack Compose draft.",
  description = "Each StatelessWidget and each State's build method becomes a @Composable function of the widget's name: Scaffold, AppBar, " +
    "Column, Row, Center, Padding, Container, SizedBox, Card, Stack, ListView, Text, Icon, Image.asset, buttons, text fields and switches " +
    "map to their Compose counterparts (paddings and sizes as modifiers); what has no counterpart is left as a TODO comment. " +
    "The draft compiles once the app's R class is imported; refine its state, callbacks and styling by hand.",
)
@ToolResult(description = "The Kotlin source of the draft.")
class DartToComposeTranspilerTool : Tool<DartToComposeTranspilerTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the Dart file with the widgets.")
    val dartFilePath: String,
    @ToolArgument(description = "Optional Kotlin package of the draft (its R class is imported from it).")
    val packageName: String = "",
    @ToolArgument(description = "Optional absolute path of a .kt file to write the draft to.")
    val outputFilePath: String = "",
  )

  override val name = "transpile_dart_layout_to_compose"
  override val serializationId = "SimplePayload_DartToComposeTranspilerTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Transpiling ${File(args.dartFilePath).name} to Compose", "Compose draft generated.") {
      val draft = transpile(File(args.dartFilePath).readText(), args.packageName)
      // The output's parent folders are created first, and the draft is returned whether or not it
      // is written.
      if (args.outputFilePath.isNotBlank()) File(args.outputFilePath).apply { parentFile.mkdirs() }.writeText(draft)
      draft
    }

  internal fun transpile(dart: String, packageName: String): String {
    // Each match holds the class name, the class it extends and, for State<MyPage>, the type
    // argument MyPage.
    val classes = CLASS.findAll(dart).toList()
    val widgets = classes.filter { it.groupValues[2] in setOf("StatelessWidget", "StatefulWidget") }.map { it.groupValues[1] }.toSet()
    val out = StringBuilder()
    // The R import is added only when a package is given; without one, Image.asset output refers
    // to an R the caller must import.
    if (packageName.isNotEmpty()) out.append("package $packageName\n\nimport $packageName.R\n")
    out.append(IMPORTS)
    // A StatefulWidget's build method sits in its State class, so StatefulWidget classes
    // themselves are skipped.
    for (match in classes.filter { it.groupValues[2] != "StatefulWidget" }) {
      val build = dart.indexOf("Widget build(", match.range.last).takeIf { it >= 0 } ?: continue
      // A class's range ends at the next class header, so a build method found past it belongs to
      // another class.
      val next = classes.firstOrNull { it.range.first > match.range.first }?.range?.first ?: dart.length
      if (build > next) continue
      // The body starts after the first ')' following build(, that is, after the parameter list.
      val body = dart.indexOf(')', build) + 1
      // An arrow body counts only when "=>" follows the parameters with nothing but whitespace
      // between. "Widget build(c) => Text('a');" starts after the arrow, while a braced body is
      // read from its first "return ".
      val arrow = dart.indexOf("=>", body).takeIf { it >= 0 && dart.substring(body, it).isBlank() }
      val start = arrow?.plus(2) ?: (dart.indexOf("return ", body).takeIf { it in 0 until next } ?: continue) + "return ".length
      // A new Emitter is made per class, so indentation and output start fresh.
      val emitter = Emitter(widgets)
      emitter.emit(Parser(dart, start).expr())
      // State<MyPage> gives the composable the name MyPage, matching what call sites emit for that
      // widget; other classes keep their own name.
      val composable = match.groupValues[3].ifEmpty { match.groupValues[1] }
      // TopAppBar is an experimental Material 3 API, hence the opt-in on every function.
      out.append("\n@OptIn(ExperimentalMaterial3Api::class)\n@Composable\nfun $composable() {\n").append(emitter.out).append("}\n")
    }
    return out.toString()
  }

  /**
   * This is the parsed expression tree. Str holds a string literal's contents, Raw holds text left
   * unparsed, Items is a list literal, and Call is a call with positional and named arguments.
   */
  private sealed interface Node
  private data class Str(val text: String) : Node
  private data class Raw(val text: String) : Node
  private data class Items(val items: List<Node>) : Node
  private data class Call(val name: String, val positional: List<Node>, val named: Map<String, Node>) : Node

  /** Reads a Dart expression: a constructor or method call with its arguments, a list, a string, or anything else as raw text. */
  private class Parser(val src: String, var i: Int) {
    fun expr(): Node {
      skip()
      // A leading const changes nothing in Compose, so it is dropped.
      if (src.startsWith("const ", i)) i += "const ".length
      val start = i
      when (src.getOrNull(i)) {
        // At the end of input there is nothing to read, and an empty Raw emits no line.
        null -> return Raw("")
        '\'', '"' -> {
          val end = stringEnd(i)
          i = end + 1
          // Only a literal that ends the expression becomes a Str. With more after it, as in 'a' +
          // b, the whole expression is reread as raw text.
          if (atEnd()) return Str(src.substring(start + 1, end))
        }
        '[' -> {
          // List elements are read like arguments up to ']', with any labels dropped.
          i++
          return Items(arguments(']').map { it.second })
        }
        else -> {
          // Identifiers may contain dots, so Image.asset, EdgeInsets.all and Colors.red are each
          // read as one name.
          val name = IDENT.matchAt(src, i)?.value
          if (name != null) {
            i += name.length
            skip()
            // Type arguments, as in ListView<int>(...), are skipped up to the first '>'.
            if (src.getOrNull(i) == '<') i = src.indexOf('>', i) + 1
            if (src.getOrNull(i) == '(') {
              i++
              val arguments = arguments(')')
              // A call followed by more, such as a method chain or cascade, is not a Call and
              // falls back to raw text.
              if (atEnd()) return Call(name, arguments.filter { it.first == null }.map { it.second }, arguments.filter { it.first != null }.associate { it.first!! to it.second })
            } else if (atEnd()) return Raw(name)
          }
        }
      }
      // Anything else, such as 16 or a ternary, is rescanned from its start as Raw.
      return raw(start)
    }

    /** The arguments up to [close], each with its name when it is a named one. */
    private fun arguments(close: Char): List<Pair<String?, Node>> {
      val result = mutableListOf<Pair<String?, Node>>()
      while (true) {
        skip()
        val c = src.getOrNull(i) ?: break
        if (c == close) {
          i++
          break
        }
        val before = i
        // A label is a word followed by one colon, as in child:, and the rest is the argument's
        // value.
        val label = NAMED.matchAt(src, i)
        if (label != null) i += label.value.length
        result += label?.groupValues?.get(1) to expr()
        skip()
        // If neither a value nor a comma was consumed, e.g. at a stray '}' that raw text stops
        // before, one character is skipped so the loop always advances.
        if (src.getOrNull(i) == ',') i++ else if (i == before) i++
      }
      return result
    }

    /**
     * This decides whether a string, call or name stands alone; when it returns false, the caller
     * rereads the expression as raw text.
     */
    private fun atEnd(): Boolean {
      skip()
      return i >= src.length || src[i] in ",)];"
    }

    private fun raw(start: Int): Raw {
      i = start
      // A single depth counts all bracket kinds. At depth 0 a closer, comma or semicolon ends the
      // text, so "a ? f(1, 2) : b," yields Raw("a ? f(1, 2) : b").
      var depth = 0
      while (i < src.length) {
        val c = src[i]
        if (c in "([{") depth++
        else if (c in ")]}" || c == ',' || c == ';') {
          if (depth == 0) break
          if (c in ")]}") depth--
        } else if (c == '\'' || c == '"') i = stringEnd(i)
        // After stringEnd, this steps past the closing quote, so brackets inside strings never
        // change the depth.
        i++
      }
      return Raw(src.substring(start, i).trim())
    }

    private fun stringEnd(from: Int): Int {
      var j = from + 1
      // A backslash skips the escaped character, and an unterminated string ends at the end of the
      // source.
      while (j < src.length && src[j] != src[from]) j += if (src[j] == '\\') 2 else 1
      return j
    }

    private fun skip() {
      while (i < src.length) {
        if (src[i].isWhitespace()) i++
        else if (src.startsWith("//", i)) i = src.indexOf('\n', i).takeIf { it >= 0 } ?: src.length
        else break
      }
    }
  }

  /** Writes Compose code for widget trees, one line at a time. */
  private class Emitter(val widgets: Set<String>) {
    val out = StringBuilder()
    /**
     * Starts at 1 because every line goes inside the generated function's body; each level is two
     * spaces.
     */
    private var depth = 1

    private fun line(text: String) {
      out.append("  ".repeat(depth)).append(text).append('\n')
    }

    /**
     * Writes head followed by " {", then the body one level deeper, then "}" and tail. For
     * example, block("topBar =", ",") writes "topBar = {" ... "},".
     */
    private fun block(head: String, tail: String = "", body: () -> Unit) {
      line("$head {")
      depth++
      body()
      depth--
      line("}$tail")
    }

    fun emit(node: Node) {
      when (node) {
        is Str -> line("Text(${kotlinString(node.text)})")
        is Raw -> if (node.text.isNotEmpty()) line("// TODO: ${node.text.lines().first()}")
        is Items -> node.items.forEach(::emit)
        is Call -> call(node)
      }
    }

    private fun children(node: Call) {
      // child is emitted before children. A children list is an Items node, so each of its
      // elements is emitted in turn.
      listOfNotNull(node.named["child"], node.named["children"]).forEach(::emit)
    }

    private fun call(node: Call) {
      val name = node.name
      when {
        name == "Text" -> line("Text(${text(node.positional.firstOrNull())})")
        name == "Column" || name == "Row" -> block("$name(modifier = Modifier${modifiers(node)})") { children(node) }
        name == "Center" -> block("Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center)") { children(node) }
        name == "Stack" -> block("Box(modifier = Modifier${modifiers(node)})") { children(node) }
        name == "Card" -> block("Card(modifier = Modifier${modifiers(node)})") { children(node) }
        // Order matters here: a SizedBox without a child becomes a Spacer before the BOXES case
        // can turn it into a Box.
        name == "SizedBox" && "child" !in node.named -> line("Spacer(modifier = Modifier${modifiers(node)})")
        name in BOXES -> block("Box(modifier = Modifier${modifiers(node)})") { children(node) }
        name in BUTTONS -> block("${BUTTONS.getValue(name)}(onClick = { /* TODO: onPressed */ })") { children(node) }
        name == "Scaffold" -> scaffold(node)
        // Produces TopAppBar(title = { ... }), with the tail closing the parenthesis after the
        // lambda.
        name == "AppBar" -> block("TopAppBar(title =", ")") { node.named["title"]?.let(::emit) }
        name == "Icon" -> line("Icon(Icons.Default.${icon(node.positional.firstOrNull())}, contentDescription = null)")
        name == "Image.asset" -> line("Image(painter = painterResource(R.drawable.${drawable(node.positional.firstOrNull())}), contentDescription = null)")
        name == "ListView" -> block("LazyColumn") { (node.named["children"] as? Items)?.items.orEmpty().forEach { block("item") { emit(it) } } }
        name == "TextField" || name == "TextFormField" -> {
          // The label is taken only from a literal labelText inside a decoration call, such as
          // InputDecoration(labelText: 'Name').
          val label = ((node.named["decoration"] as? Call)?.named?.get("labelText") as? Str)?.let { ", label = { Text(${kotlinString(it.text)}) }" }
          line("TextField(value = \"\", onValueChange = {}${label.orEmpty()})")
        }
        name == "Switch" || name == "Checkbox" -> line("$name(checked = false, onCheckedChange = {})")
        name == "CircularProgressIndicator" || name == "LinearProgressIndicator" -> line("$name()")
        name == "Divider" -> line("HorizontalDivider()")
        // One of the file's own widgets becomes a call to the composable that transpile generates
        // for it.
        name in widgets -> line("$name()")
        else -> {
          line("// TODO: Flutter $name")
          children(node)
        }
      }
    }

    /**
     * Writes Scaffold( with optional topBar and floatingActionButton lambda arguments, then the
     * trailing content lambda. The Box in that lambda is padded by innerPadding so it clears the
     * bars.
     */
    private fun scaffold(node: Call) {
      line("Scaffold(")
      depth++
      node.named["appBar"]?.let { block("topBar =", ",") { emit(it) } }
      node.named["floatingActionButton"]?.let { block("floatingActionButton =", ",") { emit(it) } }
      depth--
      line(") { innerPadding ->")
      depth++
      block("Box(modifier = Modifier.padding(innerPadding))") { node.named["body"]?.let(::emit) }
      depth--
      line("}")
    }

    /** The modifiers of a widget's padding, width, height and color. */
    private fun modifiers(node: Call): String {
      val result = StringBuilder()
      (node.named["padding"] as? Call)?.let { insets ->
        val values = insets.named.mapValues { dp(it.value) }.filterValues { it != null }
        when (insets.name) {
          "EdgeInsets.all" -> dp(insets.positional.firstOrNull())?.let { result.append(".padding($it)") }
          "EdgeInsets.symmetric", "EdgeInsets.only" ->
            result.append(values.entries.joinToString(", ", ".padding(", ")") { "${PADDING_SIDES[it.key] ?: it.key} = ${it.value}" })
        }
      }
      // width: double.infinity gives .fillMaxWidth() and width: 100 gives .width(100.dp). After
      // that, color: Colors.red gives .background(Color.Red), while a shade like Colors.red[200]
      // is not a plain name in COLORS and adds nothing.
      for ((key, fill) in listOf("width" to "fillMaxWidth", "height" to "fillMaxHeight")) {
        val value = node.named[key]
        if ((value as? Raw)?.text == "double.infinity") result.append(".$fill()") else dp(value)?.let { result.append(".$key($it)") }
      }
      ((node.named["color"] as? Raw)?.text?.removePrefix("Colors.")?.takeIf { it in COLORS })?.let { result.append(".background(Color.${it.replaceFirstChar(Char::uppercase)})") }
      return result.toString()
    }

    /**
     * 16 and 16.0 both give 16.dp, and 12.5 gives 12.5.dp. A non-numeric value gives null and no
     * modifier.
     */
    private fun dp(node: Node?): String? = (node as? Raw)?.text?.toDoubleOrNull()?.let { if (it % 1.0 == 0.0) "${it.toInt()}.dp" else "$it.dp" }

    private fun text(node: Node?): String = if (node is Str) kotlinString(node.text) else "\"\" /* TODO: ${(node as? Raw)?.text?.replace("*/", "")} */"

    /**
     * Icons.arrow_back gives ArrowBack; when no usable name is found, it falls back to Star.
     */
    private fun icon(node: Node?): String =
      (node as? Raw)?.text?.substringAfterLast('.')?.split('_')?.joinToString("") { it.replaceFirstChar(Char::uppercase) }?.ifEmpty { null } ?: "Star"

    /**
     * 'assets/images/logo.png' gives the file name logo, sanitized with the img_ prefix; a
     * non-literal falls back to image.
     */
    private fun drawable(node: Node?): String = AndroidResourceMigrationUtils.sanitizeResourceName(File((node as? Str)?.text ?: "image").nameWithoutExtension, "img_")

    /**
     * Dart's \' is unescaped, while " and $ are escaped so Kotlin neither ends the string nor
     * interpolates. Dart's '$name' thus becomes the literal text $name.
     */
    private fun kotlinString(text: String): String = "\"" + text.replace("\\'", "'").replace("\"", "\\\"").replace("$", "\\$") + "\""
  }

  private companion object {
    val CLASS = Regex("""class\s+(\w+)\s+extends\s+(\w+)(?:<(\w+)>)?""")
    val IDENT = Regex("""[A-Za-z_][\w.]*""")
    /**
     * The (?!:) keeps a double colon from being read as a label.
     */
    val NAMED = Regex("""(\w+)\s*:(?!:)""")
    /**
     * Layout wrappers with no Compose match of their own; each is emitted as a Box carrying its
     * modifiers and child.
     */
    val BOXES = setOf("Padding", "Container", "SizedBox", "Align", "SafeArea", "Expanded", "Flexible", "SingleChildScrollView", "GestureDetector", "InkWell", "Opacity")
    val BUTTONS = mapOf("ElevatedButton" to "Button", "FilledButton" to "Button", "TextButton" to "TextButton", "OutlinedButton" to "OutlinedButton", "FloatingActionButton" to "FloatingActionButton", "IconButton" to "IconButton")
    /**
     * Flutter's left and right insets map to Compose's start and end.
     */
    val PADDING_SIDES = mapOf("left" to "start", "right" to "end")
    /**
     * Dart color names that, once capitalized, name a Color constant.
     */
    val COLORS = setOf("red", "blue", "green", "black", "white", "gray", "yellow", "cyan", "magenta", "transparent")
    /**
     * The first margin line is empty, so a blank line separates the imports from the package
     * header.
     */
    val IMPORTS = """
      |
      |import androidx.compose.foundation.Image
      |import androidx.compose.foundation.background
      |import androidx.compose.foundation.layout.*
      |import androidx.compose.foundation.lazy.LazyColumn
      |import androidx.compose.material.icons.Icons
      |import androidx.compose.material.icons.filled.*
      |import androidx.compose.material3.*
      |import androidx.compose.runtime.Composable
      |import androidx.compose.ui.Alignment
      |import androidx.compose.ui.Modifier
      |import androidx.compose.ui.graphics.Color
      |import androidx.compose.ui.res.painterResource
      |import androidx.compose.ui.unit.dp
      |""".trimMargin()
  }
}
