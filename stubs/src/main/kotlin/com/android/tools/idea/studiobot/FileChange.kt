// Stand-in for the IDE's record of a file an agent changed (com.android.tools.idea.studiobot.FileChange),
// as agent invocations carry it.
package com.android.tools.idea.studiobot

class FileChange
