// Stand-in for the Android tools' resource folder kinds (com.android.resources.ResourceFolderType): a
// folder's kind is its name before the first qualifier ("layout-land" is a layout folder).
package com.android.resources

enum class ResourceFolderType(private val folderName: String) {
  ANIM("anim"),
  ANIMATOR("animator"),
  COLOR("color"),
  DRAWABLE("drawable"),
  FONT("font"),
  INTERPOLATOR("interpolator"),
  LAYOUT("layout"),
  MENU("menu"),
  MIPMAP("mipmap"),
  NAVIGATION("navigation"),
  RAW("raw"),
  TRANSITION("transition"),
  VALUES("values"),
  XML("xml");

  fun getName(): String = folderName

  companion object {
    @JvmStatic fun getFolderType(folderName: String): ResourceFolderType? = entries.find { it.folderName == folderName.substringBefore('-') }
  }
}
