package com.google.studiobot.host.trajectory

import com.android.studio.ml.bot.ui.compose.components.readAgentIconBytes
import com.google.studiobot.agentsdk.agents.AgentIcon
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SVGLoader
import java.awt.Image
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.getInstance("com.google.studiobot.host.trajectory.AgentTabIcons")

/**
 * Logical tab‑icon size in 96‑DPI pixels: every icon is fitted by [FittedImageIcon] into a square of
 * this size.
 */
private const val TAB_ICON_SIZE = 16

/**
 * Rendering scale for vector icons decoded from SVG (rasterized to an image at this scale, then fitted
 * down by [FittedImageIcon]), so the final on-screen icon stays sharp.
 */
private const val SVG_RASTER_SCALE = 4f

/**
 * The agent‑neutral default tab glyph (IntelliJ's balloon icon), used for trajectory tabs that have no
 * agent icon of their own.
 */
val DEFAULT_TRAJECTORY_TAB_ICON: Icon = AllIcons.General.Balloon

/** Per-agent tab-icon cache. */
private val tabIconCache = ConcurrentHashMap<AgentIcon, Icon>()

/** Loads (cached per [AgentIcon]) and sizes `agentIcon` for a trajectory tab, or `null` if it can't be fetched/decoded. */
suspend fun loadAgentTabIcon(agentIcon: AgentIcon): Icon? {
    // A cache hit returns without touching the IO dispatcher; failed loads are never cached, so a
    // later call retries the fetch.
    tabIconCache[agentIcon]?.let { return it }
    val decodedImage =
        withContext(Dispatchers.IO) {
            // Read and decode the icon bytes off the calling thread.
            readAgentIconBytes(agentIcon.url)?.let { bytes -> decodeImage(bytes, agentIcon.url) }
        } ?: return null
    val fitted = FittedImageIcon(decodedImage, TAB_ICON_SIZE, agentIcon.isMonochromatic)
    // Two concurrent loads of the same icon can both decode; putIfAbsent keeps the first stored
    // instance so every caller gets the same Icon.
    return tabIconCache.putIfAbsent(agentIcon, fitted) ?: fitted
}

/**
 * Decodes [bytes] into a raw [Image], trying the **SVG** decoder first and then a **raster** image
 * decoder. Returns `null` if neither succeeds.
 */
private fun decodeImage(bytes: ByteArray, url: String): Image? =
    decodeOrNull(url, "SVG") { SVGLoader.load(null, ByteArrayInputStream(bytes), SVG_RASTER_SCALE) as Image? }
        ?: decodeOrNull(url, "raster") { ImageIO.read(ByteArrayInputStream(bytes)) }

private inline fun decodeOrNull(url: String, format: String, decode: () -> Image?): Image? =
    try {
        decode()
    } catch (e: Throwable) {
        // Cancellation and platform control-flow exceptions must propagate so coroutine
        // cancellation still works; every other failure just means this format did not fit.
        if (e is ControlFlowException || e is CancellationException) throw e
        // Logged at debug only, since an SVG failure is expected for raster icons before the
        // raster decoder is tried.
        LOG.debug("Failed to decode agent tab icon from $url as $format", e)
        null
    }
