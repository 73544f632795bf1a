// Stand-in for the Android IDE's journey result views (com.android.tools.idea.testartifacts.
// instrumented.testsuite.view): a screenshot from its file, a row of results, one result's
// screenshot and text.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import java.io.File
import javax.imageio.ImageIO
import org.jetbrains.jewel.ui.component.Text

@Composable
fun JourneyScreenshot(modifier: Modifier, path: String) {
  val image = remember(path) { runCatching { ImageIO.read(File(path))?.toComposeImageBitmap() }.getOrNull() } ?: return
  Image(image, contentDescription = "Screenshot", modifier = modifier)
}

@Composable
fun Carousel(modifier: Modifier, count: Int, state: LazyListState, header: Any?, itemsPerPage: Int, item: @Composable (Int) -> Unit) {
  LazyRow(modifier, state) { items(count) { item(it) } }
}

@Composable
fun JourneysResultsViewCompact(modifier: Modifier, artifacts: JourneyActionArtifacts, index: Int, count: Int, onClick: Any?, expanded: Boolean) {
  Column(modifier.padding(8.dp)) {
    Text("${index + 1} / $count")
    artifacts.screenshotImage?.let { JourneyScreenshot(Modifier.padding(top = 4.dp), it) }
    artifacts.reasoning?.let { Text(it) }
  }
}
