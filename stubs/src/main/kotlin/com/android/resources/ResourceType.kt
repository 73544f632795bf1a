// Stand-in for the Android tools' resource types (com.android.resources.ResourceType): each type by
// the name of its class in R.
package com.android.resources

/**
 * There are fewer types than in the Android tools' enum, so names such as `macro` or `overlayable`
 * give null here.
 */
enum class ResourceType(val className: String) {
  ANIM("anim"), ANIMATOR("animator"), ARRAY("array"), ATTR("attr"), BOOL("bool"), COLOR("color"), DIMEN("dimen"),
  DRAWABLE("drawable"), FONT("font"), FRACTION("fraction"), ID("id"), INTEGER("integer"), INTERPOLATOR("interpolator"),
  LAYOUT("layout"), MENU("menu"), MIPMAP("mipmap"), NAVIGATION("navigation"), PLURALS("plurals"), RAW("raw"),
  STRING("string"), STYLE("style"), STYLEABLE("styleable"), TRANSITION("transition"), XML("xml");

  /** The type's name in R and in `@type/name` references. */
  fun getName(): String = className

  companion object {
    @JvmStatic fun fromClassName(className: String): ResourceType? = entries.firstOrNull { it.className == className }
  }
}
