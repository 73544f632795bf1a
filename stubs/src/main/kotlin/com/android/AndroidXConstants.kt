// Stand-in for the Android tools' AndroidX names (com.android.AndroidXConstants): classes by their
// support-library and AndroidX names.
package com.android

object AndroidXConstants {
  class MigratedName(private val old: String, private val new: String) {
    fun oldName(): String = old

    fun newName(): String = new
  }

  @JvmField val CLASS_V4_FRAGMENT = MigratedName("android.support.v4.app.Fragment", "androidx.fragment.app.Fragment")
  @JvmField val CLASS_RECYCLER_VIEW_ADAPTER = MigratedName("android.support.v7.widget.RecyclerView.Adapter", "androidx.recyclerview.widget.RecyclerView.Adapter")
  @JvmField val CLASS_RECYCLER_VIEW_VIEW_HOLDER = MigratedName("android.support.v7.widget.RecyclerView.ViewHolder", "androidx.recyclerview.widget.RecyclerView.ViewHolder")

  object PreferenceAndroidX {
    @JvmField val CLASS_PREFERENCE_ANDROIDX = MigratedName("android.support.v7.preference.Preference", "androidx.preference.Preference")
  }
}
