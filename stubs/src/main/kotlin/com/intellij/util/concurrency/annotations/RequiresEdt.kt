// Stand-in for the platform's threading annotation (com.intellij.util.concurrency.annotations).
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
annotation class RequiresEdt
