/*
 * When a Compose effect is disposed, gives the activity back an unspecified orientation and shows
 * the system bars again.
 */
package com.zenvevex.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class WindowInsetsRestore(
    private val activity: Activity?,
    private val insets: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    /**
     * A null activity or controller skips only its own step, and the other step still runs.
     */
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        insets?.show(WindowInsetsCompat.Type.systemBars())
    }
}
