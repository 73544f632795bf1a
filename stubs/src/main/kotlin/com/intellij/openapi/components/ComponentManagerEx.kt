// Stand-in for the IntelliJ Platform's ComponentManagerEx: the core jar's Kotlin metadata names it
// as a supertype of MockProject but the jar leaves the class out, so the compiler needs its name.
package com.intellij.openapi.components

/**
 * Declares no members, unlike the platform's interface of the same name.
 */
interface ComponentManagerEx : ComponentManager
