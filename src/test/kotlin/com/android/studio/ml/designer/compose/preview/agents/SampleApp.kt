/*
 * Writes a small Android app into a test host's project and reads back what a feature sent to the
 * chat. `writeSampleApp` lays down a manifest, a layout, value resources with a French and a night
 * variant, and a Kotlin file of composables. Other tests depend on its exact names and literals:
 * `MyCard`, `MyCardPreview`, `widthDp = 200`, `heightDp = 100`, `Theme.Sample` and `#FF101040`.
 * `editorTabStep` waits for the chat's single editor tab and then for its conversation's first
 * step, so it should be called only after the feature has been triggered.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.waitFor
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl

/** Writes the sample app of the Compose preview jobs into [host]'s project: one module `app` with a layout, a theme with a night variant, and a preview. */
fun writeSampleApp(host: ToolTestHost) {
  // The manifest names `Theme.Sample` as the app theme and `com.example.MainActivity` as the
  // MAIN/LAUNCHER activity; the migration prompt test expects both in its module section.
  host.file(
    "app/src/main/AndroidManifest.xml",
    """
    <manifest xmlns:android="http://schemas.android.com/apk/res/android">
      <application android:theme="@style/Theme.Sample">
        <activity android:name="com.example.MainActivity" android:exported="true">
          <intent-filter>
            <action android:name="android.intent.action.MAIN"/>
            <category android:name="android.intent.category.LAUNCHER"/>
          </intent-filter>
        </activity>
      </application>
    </manifest>
    """.trimIndent(),
  )
  // The layout refers to a theme attribute, a string, a color and a dimension, which gives the
  // resource tools references to resolve. Opening this file triggers the migration suggestion.
  host.file(
    "app/src/main/res/layout/activity_main.xml",
    """
    <LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
        android:layout_width="match_parent" android:layout_height="match_parent" android:background="?attr/colorPrimary">
      <TextView android:layout_width="wrap_content" android:layout_height="wrap_content" android:text="@string/hello"
          android:textColor="@color/card_text" android:padding="@dimen/card_padding"/>
    </LinearLayout>
    """.trimIndent(),
  )
  // `card_text` points at `@color/purple`, so resolving it takes two steps; `night_blue` is used
  // only by the night theme.
  host.file("app/src/main/res/values/colors.xml", "<resources>\n  <color name=\"purple\">#FF6200EE</color>\n  <color name=\"card_text\">@color/purple</color>\n  <color name=\"night_blue\">#FF101040</color>\n</resources>\n")
  // The `values-fr` variant overrides `purple` with a different value, so `purple` has more than
  // one qualified definition.
  host.file("app/src/main/res/values-fr/colors.xml", "<resources>\n  <color name=\"purple\">#FF6200EF</color>\n</resources>\n")
  host.file("app/src/main/res/values/strings.xml", "<resources>\n  <string name=\"hello\">Hello</string>\n</resources>\n")
  host.file("app/src/main/res/values/dimens.xml", "<resources>\n  <dimen name=\"card_padding\">16dp</dimen>\n</resources>\n")
  // A styleable with one custom color attribute, `cardTint`.
  host.file("app/src/main/res/values/attrs.xml", "<resources>\n  <declare-styleable name=\"Card\">\n    <attr name=\"cardTint\" format=\"color\"/>\n  </declare-styleable>\n</resources>\n")
  // The default theme sets `colorPrimary` to `@color/purple`; `CardText` is a separate style that
  // sets only a text size.
  host.file(
    "app/src/main/res/values/themes.xml",
    "<resources>\n  <style name=\"Theme.Sample\" parent=\"Theme.Material3.DayNight\">\n    <item name=\"colorPrimary\">@color/purple</item>\n  </style>\n" +
      "  <style name=\"CardText\">\n    <item name=\"android:textSize\">16sp</item>\n  </style>\n</resources>\n",
  )
  // The night variant of `Theme.Sample` points `colorPrimary` at `night_blue` (`#FF101040`), the
  // value the migration test expects `?attr/colorPrimary` to resolve to.
  host.file(
    "app/src/main/res/values-night/themes.xml",
    "<resources>\n  <style name=\"Theme.Sample\" parent=\"Theme.Material3.DayNight\">\n    <item name=\"colorPrimary\">@color/night_blue</item>\n  </style>\n</resources>\n",
  )
  // Holds one plain composable, `MyCard`, and one preview, `MyCardPreview`, at 200 × 100 dp. Tests
  // edit this text by replacing the literals `widthDp = 200` and `heightDp = 100`.
  host.file(
    "app/src/main/java/com/example/Ui.kt",
    """
    package com.example

    import androidx.compose.runtime.Composable
    import androidx.compose.ui.tooling.preview.Preview

    @Composable
    fun MyCard(text: String) {}

    @Preview(widthDp = 200, heightDp = 100)
    @Composable
    fun MyCardPreview() {
      MyCard("Hello")
    }
    """.trimIndent(),
  )
}

/** The query of the conversation that a feature opened in the chat's one editor tab of [host]'s project. */
fun editorTabQuery(host: ToolTestHost): String = editorTabStep(host).query

/** The first query step of that conversation, with its attachments. */
fun editorTabStep(host: ToolTestHost): UserQueryStep {
  // The cast to the implementation exposes `editorTabs`, a state value mapping tabs to
  // conversation ids.
  val service = ChatInteractionService.getInstance(host.project) as ChatInteractionServiceImpl
  // `waitFor` polls until a tab appears and fails after its own timeout.
  waitFor("the editor tab") { service.editorTabs.value.isNotEmpty() }
  // `single()` requires exactly one editor tab, so a second tab opened in the same host makes this
  // throw.
  val conversation = ConversationManager.getInstance(host.project).getConversation(service.editorTabs.value.values.single())!!
  // The tab may exist before its conversation has recorded any step.
  waitFor("the query") { conversation.state.value.trajectory.steps.isNotEmpty() }
  // The first step must be the user's query; any other step type makes the cast throw.
  return conversation.state.value.trajectory.steps.first() as UserQueryStep
}
