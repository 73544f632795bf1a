/*
 * Renders the card that a registered payload renderer draws for a tool call step in an offscreen
 * Compose scene, and collects text from its semantics tree. `cardTexts` finds the renderer and its
 * controller, then sets the scene content with the host's project provided through `localProject`.
 * It renders repeatedly until `expected` shows up or time runs out. It can then click the node
 * carrying `expected` and run a check while the scene is still open.
 */
package com.android.studio.ml.designer.compose.preview.agents

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.android.studio.ml.bot.ui.compose.components.localProject
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ToolPayloadRenderer

/** A node's texts. */
fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/**
 * What [read] takes from each node of the registered card of [step] in the chat of [host]'s project, once [expected] is
 * among it (or after 10 s); then, when [afterClick] is given, the node that [expected] is read from is clicked and
 * [afterClick] runs while the card is still shown.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun cardTexts(host: ToolTestHost, step: ToolCallStep, expected: String, read: (SemanticsNode) -> List<String> = { it.texts() }, afterClick: (() -> Unit)? = null): List<String> {
  // The step must carry a payload; a step without one fails here with a NullPointerException.
  val payload = step.payload!!
  // Takes the first registered renderer whose `canRender` accepts the payload, and throws if none
  // does. The unchecked cast lets `createController` and `Render` take this payload and a plain
  // `PayloadController`.
  val renderer = ToolPayloadRenderer.EP_NAME.extensionList.first { it.canRender(payload) } as ToolPayloadRenderer<ToolCallPayload<*>, PayloadController>
  // The controller is keyed by the step's id, and a null controller fails here.
  val controller = renderer.createController(host.project, step.id, step, payload)!!
  // `use` closes the 800 × 900 scene when the block ends, so `afterClick` must do all its checks
  // inside it.
  return ImageComposeScene(800, 900).use { scene ->
    scene.setContent { CompositionLocalProvider(localProject provides host.project) { renderer.Render(payload, controller) } }
    // Ten seconds from now, checked after each render.
    val deadline = System.currentTimeMillis() + 10_000
    var texts: List<String>
    do {
      // Each pass sleeps 50 ms before rendering, which gives asynchronous state time to reach the
      // composition.
      Thread.sleep(50)
      // `render()` recomposes and lays out the scene, so the semantics read just after it reflect
      // the latest state.
      scene.render()
      // Reads the merged tree (`getAllSemanticsNodes(true)`) of every semantics owner and flattens
      // what `read` returns per node. With the default `read`, a node with no Text property
      // contributes nothing.
      texts = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.flatMap(read)
    } while (expected !in texts && System.currentTimeMillis() < deadline)
    // On timeout the loop ends without failing, so the caller's assertion on the returned list
    // reports the missing text.
    if (afterClick != null) {
      // Looks up the nodes again after the loop and clicks the first whose `read` contains
      // `expected`. This throws if no node has it, if the node has no OnClick action, or if that
      // action is null.
      scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.first { expected in read(it) }.config[SemanticsActions.OnClick].action!!()
      // Runs after the click handler returns and before the scene is closed.
      afterClick()
    }
    // Returns the texts from the last poll, taken before any click.
    texts
  }
}
