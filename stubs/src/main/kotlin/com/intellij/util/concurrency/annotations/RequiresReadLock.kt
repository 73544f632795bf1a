// Stand-in for the platform's threading annotation (com.intellij.util.concurrency.annotations): marks
// code that must run under the read lock.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresReadLock
