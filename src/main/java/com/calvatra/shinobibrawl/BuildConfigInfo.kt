package com.calvatra.shinobibrawl

import androidx.activity.ComponentActivity

/**
 * Small helpers exposing build/app info that the loaded webpage
 * cannot query directly. Exposed to JS via a JavascriptInterface in
 * [MainActivity].
 */
object BuildConfigInfo {

    /** Installed app's own version name, or "" if it can't be read. */
    fun version(activity: ComponentActivity): String = try {
        val pm = activity.packageManager
        val pi = pm.getPackageInfo(activity.packageName, 0)
        // versionName may be null on PackageInfo, so the page gets an empty string instead of
        // null.
        pi.versionName ?: ""
    } catch (_: Throwable) {
        ""
    }
}
