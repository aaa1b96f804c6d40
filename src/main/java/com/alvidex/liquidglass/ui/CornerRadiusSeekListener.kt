/*
 * Keeps the current radius in dp in a shared IntRef and updates the label on every change. When
 * the drag ends, it stores the class's override converted to px; for example, 12 dp at density 2.5
 * gives 30 px.
 */
package com.alvidex.liquidglass.ui

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class CornerRadiusSeekListener(
    private val currentDp: Ref.IntRef,
    private val valueText: TextView,
    private val activity: SettingsActivity,
    private val cls: String,
    private val density: Float
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
      currentDp.element = progress
      valueText.text = SettingsActivity.cornerDpText(activity, progress)
  }

  override fun onStartTrackingTouch(sb: SeekBar) {
      // no-op
  }

  override fun onStopTrackingTouch(sb: SeekBar) {
      activity.writeCornerOverride(cls, currentDp.element * density)
  }
}
