// Stand-in for the Android tools' thread annotation (com.android.annotations.concurrency.UiThread): marks code
// that runs on the UI thread; it checks nothing.
package com.android.annotations.concurrency

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS) annotation class UiThread
