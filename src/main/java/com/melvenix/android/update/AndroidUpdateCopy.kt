/*
 * Groups the texts of the update prompt for one language. The notice text carries a %s slot for
 * the version.
 */
package com.melvenix.android.update

internal data class AndroidUpdateCopy(
    val notice: String,
    val update: String,
    val downloading: String,
    val cancel: String,
    val failed: String,
    val installerError: String,
    val settingsHint: String,
)
