// Stand-in for the IDE's attachment type (com.android.tools.idea.studiobot.Blob): its callers build it
// from bytes and the plug-in's MimeType, so it is the plug-in's own datamodel Blob under the IDE's name.
package com.android.tools.idea.studiobot

typealias Blob = com.google.studiobot.datamodel.data.Blob
