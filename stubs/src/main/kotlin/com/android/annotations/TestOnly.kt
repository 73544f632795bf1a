// Stand-in for the Android tools' annotation marking members meant for tests only.
package com.android.annotations

@Retention(AnnotationRetention.SOURCE)
annotation class TestOnly
