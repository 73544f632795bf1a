package com.android.studio.ml.device

import com.android.adblib.DeviceSelector
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.android.tools.idea.run.deployment.DeviceAndSnapshotComboBoxTargetProvider
import com.google.aiplugin.agents.Response
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Returns a list of [DeviceHandle] of running devices connected to Studio IDE.
 *
 * We want to run commands only on devices that are visible in Run Device selection.
 * Hence we return a list of devices connected via Studio and only if not found, return currently "available" devices.
 */
suspend fun currentRunningDevices(project: Project): List<DeviceHandle> {
  val deviceProvisioner = project.service<DeviceProvisionerService>().deviceProvisioner

  val deviceAndSnapshotComboBoxTargetProvider = DeviceAndSnapshotComboBoxTargetProvider.getInstance()
  val devices = deviceAndSnapshotComboBoxTargetProvider
    .getDeployTarget(project)
    .getAndroidDevices(project)
    .mapNotNull { it.ddmlibDevice }
    .mapNotNull { deviceProvisioner.findConnectedDeviceHandle(DeviceSelector.fromSerialNumber(it.serialNumber)) }
  // Falls back to all ready provisioner devices only when the deploy target yields none that map
  // to a connected handle.
  if (devices.isNotEmpty()) return devices

  // Get all currently connected ADB devices
  return deviceProvisioner.devices.value.filter { it.state.isReady }
}

suspend fun withExactlyOneDeviceV1(devices: List<DeviceHandle>, block: suspend (DeviceHandle) -> Response): Response {
  // Runs block only for exactly one device; zero or several give an error response without calling
  // it.
  return when (devices.size) {
    0 -> Response.error("No running devices found.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    1 -> block(devices.first())
    else -> Response.error("Multiple running devices found; select a single running device in the device selector.",
                           Response.ToolExecutionStatus.ERROR_OCCURRED)
  }
}

suspend fun withExactlyOneDevice(devices: List<DeviceHandle>, block: suspend (DeviceHandle) -> com.google.studiobot.datamodel.tools.Response): com.google.studiobot.datamodel.tools.Response {
  return when (devices.size) {
    0 -> com.google.studiobot.datamodel.tools.Response.error("No running devices found.", com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERROR_OCCURRED)
    1 -> block(devices.first())
    else -> com.google.studiobot.datamodel.tools.Response.error("Multiple running devices found; select a single running device in the device selector.",com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERROR_OCCURRED)
  }
}


fun DeviceProvisioner.deviceSnapshots(): List<DeviceSnapshot> {
  val devices = devices.value
  // Templates that already back a device are dropped, so a device and its own template are not
  // both listed.
  val activeTemplates = devices.mapNotNull { it.sourceTemplate }.toSet()
  val templates = templates.value - activeTemplates

  return devices.filter { it.isUsable() }.map { DeviceHandleSnapshot(it) } +
         templates.map { DeviceTemplateSnapshot(it) }
}

/**
 * A device counts as usable when connected, mid-transition, or when its activation action is
 * enabled; other handles are left out.
 */
private fun DeviceHandle.isUsable(): Boolean =
  (state is DeviceState.Connected || state.isTransitioning) ||
  activationAction?.presentation?.value?.enabled == true

/**
 * Given a list of DeviceSnapshots, assigns a unique name to each device.
 *
 * Note: Uses a greedy approach: the uniquifier tries to use the most interpretable properties (e.g. title),
 * only resorting to IDs if necessary to disambiguate.
 */
fun assignUniqueNames(snapshots: List<DeviceSnapshot>): List<Pair<String, DeviceSnapshot>> {
  val properties = listOf<(DeviceSnapshot) -> String?>(
    { it.properties.title },
    { it.properties.disambiguator },
    { it.properties.androidVersion?.apiStringWithExtension?.let { "API $it" } },
    { if (it.properties.isRemote == true) "remote" else null },
    { if (it.properties.isVirtual == true) "emulator" else null },
    { it.identityHash }
  )
  return assignUniqueNames(snapshots, properties)
}

/**
 * Generic implementation of assignUniqueNames. We abstract out the DeviceSnapshot type.
 */
fun <T> assignUniqueNames(
  items: List<T>,
  properties: List<(T) -> String?>
): List<Pair<String, T>> {
  val namedItems = items.map { Item(properties, it) }
  assign(properties, namedItems, 0)
  return namedItems.map { it.name to it.value }.toList()
}

private class Item<T>(
  private val properties: List<(T) -> String?>,
  val value: T
) {
  private val components = mutableListOf<String>()
  private var propertiesPosition = 0

  fun component(n: Int): String? {
    // Reads properties lazily from where the last read stopped, skipping null results, so
    // component n is the n-th non-null property, not property n. Example: title "Pixel", null
    // disambiguator, API "API 34" gives component(1) = "API 34".
    while (n >= components.size && propertiesPosition < properties.size) {
      properties[propertiesPosition++](value)?.let { components.add(it) }
    }
    return components.getOrNull(n)
  }

  val name: String
    get() {
      // Holds only the components already fetched by assign, so an item that was unique after its
      // first component gets a one-part name.
      return components.joinToString(" / ")
    }
}

private fun <T> assign(properties: List<(T) -> String?>, items: List<Item<T>>, index: Int) {
  // Stops once every property has been tried, so items still identical keep identical names.
  if (index < properties.size) {
    // Groups by the component at this depth; only groups of two or more recurse, so a name grows
    // just as far as needed to split its group. Items with no component left at this depth share
    // the null key and stay grouped until properties run out.
    for ((_, itemsWithIdentical) in items.groupBy { it.component(index) }) {
      if (itemsWithIdentical.size > 1) {
        assign(properties, itemsWithIdentical, index + 1)
      }
    }
  }
}
