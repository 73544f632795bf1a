// Stand-in for the Android IDE's App Quality Insights crash event (com.android.tools.idea.insights.model.event):
// one occurrence of a crash, on a device, with its stack trace.
package com.android.tools.idea.insights.model.event

class Event(val eventData: EventData, private val stackTrace: String) {
  fun prettyStackTrace(): String = stackTrace
}

class EventData(val device: Device, val operatingSystemInfo: OperatingSystemInfo)

class Device(val manufacturer: String, val model: String)

class OperatingSystemInfo(val displayVersion: String)
