/*
 * Reads identifiers and the app name from a project directory with android and ios subfolders by
 * loading one known file and taking the first capture of a fixed regex. The methods are
 * independent, share only the precompiled patterns, and need no call order. A missing file, no
 * match or any exception while reading yields null rather than an error.
 */
package com.android.studio.ml.npa.import_

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

object NativeProjectMetadataExtractor {

    /**
     * The lazy group stops at the first closing tag, and the captured text comes back raw, so XML
     * entities are not unescaped.
     */
    private val APP_NAME_REGEX = Regex("""<string name="app_name">(.*?)</string>""")
    /**
     * Accepts both `applicationId "x"` and `applicationId = "x"`, with either quote style.
     */
    private val APPLICATION_ID_REGEX = Regex("""applicationId(?:\s*=\s*|\s+)["']([^"']+)["']""")
    private val NAMESPACE_REGEX = Regex("""namespace(?:\s*=\s*|\s+)["']([^"']+)["']""")
    private val MANIFEST_PACKAGE_REGEX = Regex("""package="([^"]+)"""")
    /**
     * Quotes are optional and the capture stops at a quote or semicolon, so
     * `PRODUCT_BUNDLE_IDENTIFIER = com.example.app;` yields com.example.app.
     */
    private val PBX_BUNDLE_ID_REGEX = Regex("""PRODUCT_BUNDLE_IDENTIFIER\s*=\s*"?([^";]+)"?;""")

    fun extractAppNameFromStringsXml(dir: VirtualFile): String? {
        val stringsFile = dir.findFileByRelativePath("android/app/src/main/res/values/strings.xml")
        if (stringsFile == null || !stringsFile.exists()) return null

        return try {
            val content = VfsUtilCore.loadText(stringsFile)
            APP_NAME_REGEX.find(content)?.groupValues?.get(1)
        } catch (e: Exception) {
            null
        }
    }

    fun extractPackageNameFromGradle(dir: VirtualFile): String? {
        // The Groovy file is tried first, so when both exist only build.gradle is read.
        val buildGradle = dir.findFileByRelativePath("android/app/build.gradle")
            ?: dir.findFileByRelativePath("android/app/build.gradle.kts")
        
        if (buildGradle == null || !buildGradle.exists()) return null

        return try {
            val content = VfsUtilCore.loadText(buildGradle)
            // Prefer 'namespace', falling back to 'applicationId'
            val namespace = NAMESPACE_REGEX.find(content)?.groupValues?.get(1)
            if (namespace != null) return namespace
            
            APPLICATION_ID_REGEX.find(content)?.groupValues?.get(1)
        } catch (e: Exception) {
            null
        }
    }

    fun extractPackageNameFromManifest(dir: VirtualFile): String? {
        val manifest = dir.findFileByRelativePath("android/app/src/main/AndroidManifest.xml")
        if (manifest == null || !manifest.exists()) return null

        return try {
            val content = VfsUtilCore.loadText(manifest)
            MANIFEST_PACKAGE_REGEX.find(content)?.groupValues?.get(1)
        } catch (e: Exception) {
            null
        }
    }

    fun extractBundleIdentifierFromPbxproj(dir: VirtualFile): String? {
        // Try standard iOS path
        var pbxproj = dir.findFileByRelativePath("ios/Runner.xcodeproj/project.pbxproj")
        
        // Fallback search in ios folder
        if (pbxproj == null) {
            val iosDir = dir.findChild("ios")
            // The first child whose name ends in .xcodeproj wins, in the order the file system
            // lists them.
            val xcodeproj = iosDir?.children?.find { it.name.endsWith(".xcodeproj") }
            pbxproj = xcodeproj?.findChild("project.pbxproj")
        }

        // Fallback search in root
        if (pbxproj == null) {
            val xcodeproj = dir.children?.find { it.name.endsWith(".xcodeproj") }
            pbxproj = xcodeproj?.findChild("project.pbxproj")
        }

        if (pbxproj == null || !pbxproj.exists()) return null

        return try {
            val content = VfsUtilCore.loadText(pbxproj)
            // Only the first assignment is examined, so a variable there gives null even if later
            // build configurations hold a literal id.
            val match = PBX_BUNDLE_ID_REGEX.find(content)
            val value = match?.groupValues?.get(1)
            
            // Skip variables like $(PRODUCT_BUNDLE_IDENTIFIER)
            if (value != null && !value.contains("\$")) {
                value
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
