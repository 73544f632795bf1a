// Stand-in for the platform's PathManager (com.intellij.openapi.application.PathManager): the core
// jar's copy has no log folder, so this fuller copy comes first on the class path. It keeps the
// jar's public members: the home from -Didea.home.path, the config, system and log folders from
// -Didea.config.path, -Didea.system.path and -Didea.log.path, each read at every call.
package com.intellij.openapi.application;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PathManager {
  public enum OS { LINUX, WINDOWS, MACOS, GENERIC_UNIX }

  public static String getHomePath() {
    return getHomePath(true);
  }

  public static String getHomePath(boolean insideIde) {
    String home = System.getProperty("idea.home.path");
    if (home != null) {
      if (!Files.isDirectory(Paths.get(home))) throw new RuntimeException("Invalid home path '" + home + "'");
      return getAbsolutePath(home);
    }
    String found = getHomePathFor(PathManager.class);
    if (found == null && insideIde) throw new RuntimeException("Cannot find the home folder; set -Didea.home.path");
    return found;
  }

  public static String getHomePathFor(Class<?> aClass) {
    Path dir = getHomeDirFor(aClass);
    return dir == null ? null : dir.toString();
  }

  /** The folder of the class's jar or class folder. */
  public static Path getHomeDirFor(Class<?> aClass) {
    Path jar = getJarForClass(aClass);
    // This takes the jar's own folder; the platform walks up from there to the first folder laid
    // out as an IDE home.
    return jar == null ? null : jar.getParent();
  }

  public static String getBinPath() {
    return getHomePath() + File.separator + "bin";
  }

  public static Path getConfigDir() {
    return Paths.get(getConfigPath());
  }

  public static String getConfigPath() {
    String path = System.getProperty("idea.config.path");
    return path != null ? getAbsolutePath(path) : getHomePath() + File.separator + "config";
  }

  public static String getDefaultConfigPathFor(String selector) {
    // Always user.home/.config/selector here; the platform picks a folder per OS, such as
    // Library/Application Support on macOS, with a vendor folder in between.
    return Paths.get(System.getProperty("user.home"), ".config", selector).toString();
  }

  public static String getSystemPath() {
    String path = System.getProperty("idea.system.path");
    return path != null ? getAbsolutePath(path) : getHomePath() + File.separator + "system";
  }

  public static String getDefaultSystemPathFor(String selector) {
    return getDefaultSystemPathFor(getLocalOS(), System.getProperty("user.home"), selector).toString();
  }

  public static OS getLocalOS() {
    String name = System.getProperty("os.name").toLowerCase();
    if (name.startsWith("windows")) return OS.WINDOWS;
    if (name.startsWith("mac")) return OS.MACOS;
    return name.startsWith("linux") ? OS.LINUX : OS.GENERIC_UNIX;
  }

  public static Path getDefaultSystemPathFor(OS os, String userHome, String selector) {
    // os is ignored and no vendor folder is added, so every system gets userHome/.cache/selector;
    // the platform picks a cache folder per OS, such as Library/Caches on macOS.
    return Paths.get(userHome, ".cache", selector);
  }

  public static Path getIndexRoot() {
    return Paths.get(getSystemPath(), "index");
  }

  /** The IDE's log folder: -Didea.log.path, else {@code log} in the system folder. */
  public static String getLogPath() {
    String path = System.getProperty("idea.log.path");
    return path != null ? getAbsolutePath(path) : getSystemPath() + File.separator + "log";
  }

  /** The class path root (jar or folder) that holds resource {@code resourcePath} of the class's loader. */
  public static String getResourceRoot(Class<?> context, String resourcePath) {
    URL url = context.getResource(resourcePath);
    if (url == null) url = ClassLoader.getSystemResource(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
    if (url == null) return null;
    String text = url.toString();
    try {
      if (text.startsWith("jar:")) return Paths.get(new URL(text.substring(4, text.indexOf("!/"))).toURI()).toString();
      String root = Paths.get(url.toURI()).toString();
      String relative = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
      return root.substring(0, root.length() - relative.length() - 1);
    } catch (Exception e) {
      return null;
    }
  }

  public static String getCommunityHomePath() {
    return getHomePath();
  }

  public static String getJarPathForClass(Class<?> aClass) {
    Path jar = getJarForClass(aClass);
    return jar == null ? null : jar.toString();
  }

  public static Path getJarForClass(Class<?> aClass) {
    try {
      URL location = aClass.getProtectionDomain().getCodeSource() == null ? null : aClass.getProtectionDomain().getCodeSource().getLocation();
      return location == null ? null : Paths.get(location.toURI());
    } catch (URISyntaxException e) {
      return null;
    }
  }

  public static String getAbsolutePath(String path) {
    if (path.startsWith("~/") || path.equals("~")) path = System.getProperty("user.home") + path.substring(1);
    return Paths.get(path).toAbsolutePath().normalize().toString();
  }

  public static String getArchivedCompliedClassesLocation() {
    return null;
  }
}
