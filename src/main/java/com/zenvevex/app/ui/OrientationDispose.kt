/*
 * Undoes screen-level display changes on disposal by returning orientation choice to the system
 * and showing the system bars again.
 */
package com.zenvevex.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class OrientationDispose(
  private val activity: Activity?,
  private val insets: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
  override fun dispose() {
    // Either target may be null, and each step is skipped on its own when its target is missing.
    activity?.requestedOrientation =
      ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    insets?.show(WindowInsetsCompat.Type.systemBars())
  }
}
