/*
 * Shows a previous and a current preview image under three tabs: the new image alone, both side by
 * side, or a pixel diff. ComparisonView keeps the selected tab in remembered state, ComparisonTabs
 * reports clicks back through a callback, and the usage tracker logs the first NEW view and then
 * each tab click. For the diff, both images are first padded onto a canvas of the same size by
 * centerImage and then passed to ImageUtils.createDiffImage. The diff result, or its failure, is
 * cached for each pair of images. Each real image ends in ScalablePreviewImage, which sizes it
 * from its pixel size, the screen density, the container's first measured width and a requested
 * starting box.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.unit.isSpecified
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.designer.compose.preview.agents.analytics.ComposeRendererUsageTracker
import com.android.tools.adtui.ImageUtils
import com.google.wireless.android.sdk.stats.RenderDiffViewerEvent
import java.awt.image.BufferedImage
import kotlin.math.max
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Entry composable; currentImage is required, while a null previousImage makes the split and diff
 * tabs show a placeholder instead.
 */
@Composable
fun ComparisonView(
  previousImage: BufferedImage?,
  currentImage: BufferedImage
) {
  // Starts on NEW; remember keeps the choice across recompositions but resets it when the view
  // leaves composition.
  var viewMode by remember { mutableStateOf(ScreenshotViewMode.NEW) }

  // Keyed on Unit, so it runs once when the view enters composition, logging the default tab that
  // no click ever reports.
  LaunchedEffect(Unit) {
    ComposeRendererUsageTracker.logDiffViewerInteraction(RenderDiffViewerEvent.ViewMode.NEW)
  }

  Column(
    modifier = Modifier.fillMaxWidth(),
  ) {
    ComparisonTabs(
      selectedMode = viewMode,
      onModeSelected = { mode ->
        viewMode = mode

        val protoMode = when (mode) {
          // The when has no else branch, so a new ScreenshotViewMode entry will not compile until
          // it gets a proto mapping here; DIFF maps to DIFF_VIEW.
          ScreenshotViewMode.NEW -> RenderDiffViewerEvent.ViewMode.NEW
          ScreenshotViewMode.SPLIT_VIEW -> RenderDiffViewerEvent.ViewMode.SPLIT_VIEW
          ScreenshotViewMode.DIFF -> RenderDiffViewerEvent.ViewMode.DIFF_VIEW
        }
        ComposeRendererUsageTracker.logDiffViewerInteraction(protoMode)
      },
    )

    Box(
      modifier = Modifier.fillMaxWidth(),
      contentAlignment = Alignment.Center
    ) {
      when (viewMode) {
        ScreenshotViewMode.NEW -> {
          // An empty title hides the heading, so contentDescription is passed explicitly instead
          // of using ImagePanel's title-based default.
          ImagePanel(
            image = currentImage,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            title = "",
            contentDescription = "New",
            initialWidth = 600.dp,
            initialHeight = 600.dp
          )
        }

        ScreenshotViewMode.SPLIT_VIEW -> {
          Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top
          ) {
            // Without a previous image a placeholder still fills the left slot, so the new image
            // keeps the same half of the row in both cases.
            if (previousImage != null) {
              ImagePanel(
                image = previousImage,
                modifier = Modifier.weight(1f),
                title = "Previous",
                initialWidth = 300.dp,
                initialHeight = 400.dp
              )
            }
            else {
              EmptyImagePanel(
                modifier = Modifier.weight(1f),
                title = "Previous",
              )
            }

            // Both panels use weight(1f) and share the row width equally, each starting from a 300
            // by 400 dp box.
            ImagePanel(
              image = currentImage,
              modifier = Modifier.weight(1f),
              title = "New",
              initialWidth = 300.dp,
              initialHeight = 400.dp
            )
          }
        }

        ScreenshotViewMode.DIFF -> {
          DiffView(previousImage, currentImage)
        }
      }
    }
  }
}

@Composable
private fun DiffView(previousImage: BufferedImage?, currentImage: BufferedImage) {
  // No previous image means there is nothing to compare, so a placeholder carrying the Diff
  // description is shown instead.
  if (previousImage == null) {
    EmptyImagePanel(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      contentDescription = "Diff",
    )

    return
  }

  // Keyed on both images, so the centering and diff run again only when either image changes;
  // wrapping the outcome in Result caches a failure as well, so a failing pair is not retried on
  // every recomposition.
  val diffResult = remember(previousImage, currentImage) {
    try {
      // Example: a 100x200 previous and a 120x180 current give a 120x200 canvas, so both inputs
      // reach the diff with equal dimensions.
      val maxWidth = max(previousImage.width, currentImage.width)
      val maxHeight = max(previousImage.height, currentImage.height)

      val centeredPreviousImage = centerImage(previousImage, maxWidth, maxHeight)
      val centeredCurrentImage = centerImage(currentImage, maxWidth, maxHeight)

      Result.success(
        ImageUtils.createDiffImage(centeredPreviousImage, centeredCurrentImage)
      )
    }
    catch (e: Exception) {
      Result.failure(e)
    }
  }

  val diffImage = diffResult.getOrNull()
  val calculationError = diffResult.exceptionOrNull()

  // Error branch: an icon and the localized failure text in one row, then the exception message in
  // the disabled colour.
  if (calculationError != null) {
    Box(
      contentAlignment = Alignment.Center,
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp)
    ) {
      Column(
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically
        ) {
          Icon(AllIconsKeys.Nodes.ErrorIntroduction, contentDescription = null)

          Spacer(modifier = Modifier.width(5.dp))

          Text(
            SmlBundle.message("sml.studiobot.render.toolcall.status.fail"),
            color = JewelTheme.globalColors.text.error,
          )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
          "Error rendering comparison: ${calculationError.message}",
          color = JewelTheme.globalColors.text.disabled,
        )
      }
    }
  }
  else if (diffImage != null) {
    // Shown only when the cached Result holds a non-null image.
    ImagePanel(
      image = diffImage,
      modifier = Modifier.fillMaxWidth()
        .padding(16.dp),
      title = "",
      contentDescription = "Diff",
      initialWidth = 600.dp,
      initialHeight = 600.dp
    )
  }
}

/**
 * Stateless tab strip with one tab per ScreenshotViewMode entry, in declaration order; the caller
 * owns the selected mode.
 */
@Composable
private fun ComparisonTabs(
  selectedMode: ScreenshotViewMode,
  onModeSelected: (ScreenshotViewMode) -> Unit
) {
  val textColors = JewelTheme.globalColors.text
  val selectedTextColor = textColors.normal
  val unselectedTextColor = textColors.disabled
  val borderColor = JewelTheme.globalColors.borders.normal
  val selectedIndicatorColor = JewelTheme.globalColors.outlines.focused

  Box(
    modifier = Modifier.fillMaxWidth(),
    contentAlignment = Alignment.TopStart
  ) {
    // A 1 dp rule along the bottom spans the full width; it is drawn before the tab row, so the
    // selected tab's indicator paints over it.
    Box(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .height(1.dp)
        .background(borderColor)
    )

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
      for (mode in ScreenshotViewMode.entries) {
        val isSelected = selectedMode == mode

        // IntrinsicSize.Max sizes each tab to its label plus padding, so the indicator's
        // fillMaxWidth matches the label rather than the whole row.
        Column(
          modifier = Modifier
            .width(IntrinsicSize.Max)
            .clickable { onModeSelected(mode) }
            .pointerHoverIcon(PointerIcon.Hand, overrideDescendants = true),
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          Spacer(modifier = Modifier.height(12.dp))

          Text(
            text = mode.displayText,
            color = if (isSelected) selectedTextColor else unselectedTextColor,
            style = JewelTheme.typography.medium,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 12.dp)
          )

          Spacer(modifier = Modifier.height(12.dp))

          // Unselected tabs keep a transparent 3 dp bar, so every tab has the same height and the
          // labels do not move when the selection changes.
          Box(
            modifier = Modifier
              .height(3.dp)
              .fillMaxWidth()
              .background(if (isSelected) selectedIndicatorColor else Color.Transparent)
          )
        }
      }
    }
  }
}

/**
 * Adds an optional heading above a ScalablePreviewImage; by default the contentDescription is the
 * title, or null when the title is empty.
 */
@Composable
private fun ImagePanel(
  image: BufferedImage,
  modifier: Modifier = Modifier,
  title: String,
  initialWidth: Dp,
  initialHeight: Dp,
  contentDescription: String? = title.ifEmpty { null }
) {
  val textColors = JewelTheme.globalColors.text
  val selectedTextColor = textColors.normal

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    if (title.isNotEmpty()) {
      Text(
        text = title,
        color = selectedTextColor,
        style = JewelTheme.typography.medium,
        modifier = Modifier.padding(bottom = 8.dp)
      )
    }

    ScalablePreviewImage(
      image = image,
      initialWidth = initialWidth,
      initialHeight = initialHeight,
      contentDescription = contentDescription
    )
  }
}

/**
 * Placeholder with a fixed square box (200 dp by default) holding a grey message; a semantics
 * description is attached only when one is given.
 */
@Composable
private fun EmptyImagePanel(
  modifier: Modifier = Modifier,
  title: String = "",
  message: String = SmlBundle.message("sml.studiobot.render.toolcall.diff.no.previous.image"),
  size: Dp = 200.dp,
  contentDescription: String? = null,
) {
  val selectedTextColor = JewelTheme.globalColors.text.normal
  val unselectedTextColor = JewelTheme.globalColors.text.disabled

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    if (title.isNotEmpty()) {
      Text(
        text = title,
        color = selectedTextColor,
        style = JewelTheme.typography.medium,
        modifier = Modifier.padding(bottom = 8.dp)
      )
    }

    Box(
      modifier = Modifier
        .size(size)
        .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = message,
        color = unselectedTextColor,
        style = JewelTheme.typography.medium
      )
    }
  }
}

/**
 * Picks one width for the image from the requested starting box and the container's width, then
 * derives the height from the aspect ratio.
 */
@Composable
fun ScalablePreviewImage(
  image: BufferedImage,
  modifier: Modifier = Modifier,
  initialWidth: Dp = Dp.Infinity,
  initialHeight: Dp = Dp.Infinity,
  contentDescription: String? = null,
) {
  val painter = remember(image) { image.toPainter() }
  // The floor of 0.1 keeps the divisions below finite. Pixels divided by density give dp at one
  // image pixel per screen pixel: 1080 px at density 2 is 540 dp.
  val currentScreenDensity = LocalDensity.current.density.coerceAtLeast(0.1f)
  val imageNaturalWidth = (image.width.coerceAtLeast(1) / currentScreenDensity).dp
  val imageNaturalHeight = (image.height.coerceAtLeast(1) / currentScreenDensity).dp
  // Each side is raised to at least 1, so an image with a zero-sized side still gives a finite
  // ratio.
  val aspectRatio = image.width.coerceAtLeast(1).toFloat() / image.height.coerceAtLeast(1).toFloat()

  BoxWithConstraints(
    modifier = modifier,
    contentAlignment = Alignment.Center
  ) {
    // Use a remembered state to capture the initial allowed width of the container.
    // The container's width may resize during layout, so we can't rely on it's current maxWidth
    // for this purpose.
    val availableWidth = remember(image) { mutableStateOf(maxWidth) }
    // The first measure can report 0; the first positive maxWidth is then stored, and after that
    // it changes only when a new image resets the remembered value.
    val isAvailableContainerSizeSet = maxWidth > 0.dp
    if (availableWidth.value <= 0.dp && isAvailableContainerSizeSet) {
      // The container properly set its initial size, so we can now store it.
      availableWidth.value = maxWidth
    }

    val availableNowFinite = maxWidth.isSpecified && maxWidth.isFinite
    val availableInitFinite = availableWidth.value.isSpecified && availableWidth.value.isFinite
    val initialWidthFinite = initialWidth.isSpecified && initialWidth.isFinite

    // A "fit scale" represents how much our image is being scaled to best fill the initial visible area of the container
    // that logical device pixels map to. We first determine the initial available size from which to derive the fit scale.
    // This needs to be the smaller of `availableWidth` and `initialWidth`, if both exist.
    val initAvailWidth = when {
      // Takes the tighter limit, for example a 600 dp starting width in a container first measured
      // at 400 dp gives 400 dp; with neither limit the natural width is used, which gives a scale
      // of 1.
      initialWidthFinite && availableInitFinite -> minOf(initialWidth, availableWidth.value)
      initialWidthFinite -> initialWidth
      availableInitFinite -> availableWidth.value
      else -> imageNaturalWidth
    }

    // Dp divided by Dp is a plain Float, capped at 1 so the starting size never exceeds the
    // natural size: a 400 dp limit over a 540 dp image gives about 0.74.
    val widthFitScale = minOf(initAvailWidth / imageNaturalWidth, 1f)
    // An unbounded initialHeight leaves the height unconstrained; 600 dp over a 960 dp natural
    // height gives 0.625.
    val heightFitScale = if (initialHeight.isSpecified && initialHeight.isFinite) minOf(initialHeight / imageNaturalHeight, 1f) else 1f

    // A fit scale of 1.0 means the image would be scaled to its natural size, which makes its logical
    // dp size match the display density.
    val initialFitScale = minOf(widthFitScale, heightFitScale)

    // This is a width; the height follows from aspectRatio on the Image.
    val sizeAtFit = imageNaturalWidth * initialFitScale

    // The growth relative to the initial container size should also impact the image dimensions. Note that
    // the container that this measurement applies to may not be the same container that was used above:
    // it depends on if the `modifier` paramter has internal padding, etc. So we cannot assume that
    // matching the image size to the initial container size exactly will be right: it may be a percentage
    // different (the current container size) compared to the initial one.
    //
    // So now: we scale the sizeAtFit based on the increase in the container size relative to the
    // original container size relative to the fit size.
    val widthGrowthFactor = if (availableNowFinite && availableInitFinite) {
      // Example: a container first measured at 400 dp that now reports 600 dp gives 1.5; both
      // sides are floored at 1 to avoid dividing by zero.
      maxWidth.value.coerceAtLeast(1f) / availableWidth.value.value.coerceAtLeast(1f)
    } else 1f

    // Using the numbers above, 540 dp times 0.625 gives 337.5 dp, times 1.5 gives about 506 dp,
    // which fits under the current 600 dp, so it is kept; a larger result would be cut to
    // maxWidth.
    val maxAllowedWidth = if (availableNowFinite) {
      (sizeAtFit * widthGrowthFactor).coerceAtMost(maxWidth)
    } else {
      sizeAtFit * widthGrowthFactor
    }

    // Only the width is fixed; aspectRatio derives the height, so the image is never stretched.
    Image(
      painter = painter,
      contentDescription = contentDescription,
      modifier = Modifier
        .width(maxAllowedWidth)
        .aspectRatio(aspectRatio)
    )
  }
}

/**
 * Returns the same instance when the size already matches; otherwise it draws the image centred on
 * a new ARGB canvas whose uncovered area stays fully transparent.
 */
private fun centerImage(image: BufferedImage, targetWidth: Int, targetHeight: Int): BufferedImage {
  if (image.width == targetWidth && image.height == targetHeight) {
    return image
  }

  val canvas = BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB)
  val g = canvas.createGraphics()

  try {
    // Integer division puts an odd extra pixel on the right or bottom: 101 px wide centred in 120
    // px starts at x 9.
    val xOffset = (targetWidth - image.width) / 2
    val yOffset = (targetHeight - image.height) / 2

    g.drawImage(image, xOffset, yOffset, null)
  } finally {
    // Disposing in finally releases the graphics context even if drawImage throws.
    g.dispose()
  }

  return canvas
}
