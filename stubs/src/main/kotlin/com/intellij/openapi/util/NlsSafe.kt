// Stand-in for the IntelliJ Platform's localization marker (com.intellij.openapi.util.NlsSafe): marks
// a string that needs no translation.
package com.intellij.openapi.util

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class NlsSafe
