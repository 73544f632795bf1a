// Stand-in for the platform's PropertiesComponent (com.intellij.ide.util): the core jar's copy keeps only
// getValue, setValue(name, value, default), the application's instance and getBoolean, so this fuller copy
// comes first on the class path and adds a project's instance, string values set and unset, and long values. The stand-in
// host registers com.intellij.idea.StandinPropertiesComponent for both.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class PropertiesComponent {
  public abstract String getValue(String name);

  /** Sets [value] under [name]; null removes it. */
  public abstract void setValue(String name, String value);

  public void setValue(String name, boolean value, boolean defaultValue) {
    if (value == defaultValue) unsetValue(name);
    else setValue(name, String.valueOf(value));
  }

  public void setValue(String name, boolean value) {
    setValue(name, value, false);
  }

  public void unsetValue(String name) {
    setValue(name, null);
  }

  public static PropertiesComponent getInstance() {
    return ApplicationManager.getApplication().getService(PropertiesComponent.class);
  }

  public static PropertiesComponent getInstance(Project project) {
    return project.getService(PropertiesComponent.class);
  }

  public final boolean getBoolean(String name, boolean defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public final boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public final long getLong(String name, long defaultValue) {
    String value = getValue(name);
    if (value == null) return defaultValue;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
