/*
 * Previews the unified corner radius live while the seek bar is dragged and saves it only when the
 * drag ends. Saving also sets the unified corner flag on.
 */
package com.alvidex.liquidglass.ui

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.alvidex.liquidglass.log.Lg
import kotlin.math.roundToInt

class CornerConfigSeekListener(
    private val valueText: TextView,
    private val activity: SettingsActivity,
    private val bg: GradientDrawable,
    private val preview: View
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
      // The radius is 8 plus the progress, so progress 0 gives 8 px and progress 16 gives 24 px.
      SettingsActivity.applyCornerPreview(valueText, activity, bg, preview, 8 + progress.toFloat())
  }

  override fun onStartTrackingTouch(sb: SeekBar) {
      // no-op
  }

  override fun onStopTrackingTouch(sb: SeekBar) {
      val r = 8 + sb.progress.toFloat()
      activity.writePrefFloat("unified_corner_px", r)
      // Storing a radius always turns unified corners on as well.
      activity.writePrefBoolean("unified_corner_enable", true)
      Lg.i("SettingsNav", "corner radius -> " + r.roundToInt() + "px (unified enabled)")
  }
}
