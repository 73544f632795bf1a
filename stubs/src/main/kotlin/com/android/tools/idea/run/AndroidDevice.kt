// Stand-in for the Android IDE's device of a run (com.android.tools.idea.run.AndroidDevice): its name.
package com.android.tools.idea.run

class AndroidDevice(val name: String)
