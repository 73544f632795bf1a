// Stand-in for the Android IDE's merged manifest (com.android.tools.idea.model): the module's own
// manifest, as the stand-in host's modules have no libraries to merge, with activity names qualified.
package com.android.tools.idea.model

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.idea.StandinModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.JDOMUtil
import org.jdom.Element

class MergedManifestSnapshot(val packageName: String, val applicationTheme: String?, val activities: List<Element>)

class MergedManifestSupplier(private val module: Module) {
  /**
   * The future is already complete here, whereas the IDE's supplier computes the merged manifest
   * in the background.
   */
  fun get(): ListenableFuture<MergedManifestSnapshot> = Futures.immediateFuture(MergedManifestManager.read(module))
}

object MergedManifestManager {
  @JvmStatic fun getMergedManifestSupplier(module: Module): MergedManifestSupplier = MergedManifestSupplier(module)

  fun read(module: Module): MergedManifestSnapshot {
    val file = (module as? StandinModule)?.manifest?.takeIf { it.isFile } ?: return MergedManifestSnapshot("", null, emptyList())
    val manifest = JDOMUtil.load(file.readText())
    val pkg = manifest.getAttributeValue("package").orEmpty()
    val application = manifest.children.firstOrNull { it.name == "application" }
    val activities = application?.children?.filter { it.name == "activity" || it.name == "activity-alias" }.orEmpty()
    activities.forEach { activity ->
      activity.getAttributeValue("android:name")?.takeIf { it.startsWith(".") }?.let { JDOMUtil.setAttribute(activity, "android:name", pkg + it) }
    }
    return MergedManifestSnapshot(pkg, application?.getAttributeValue("android:theme"), activities)
  }
}
