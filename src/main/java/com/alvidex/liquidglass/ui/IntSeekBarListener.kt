/*
 * Shows the formatted progress while the bar moves and writes the raw progress to the preference
 * key only when the drag ends, so values passed during the drag are never stored.
 */
package com.alvidex.liquidglass.ui

import android.widget.SeekBar
import android.widget.TextView

class IntSeekBarListener(
    private val valueText: TextView,
    private val format: (Int) -> String,
    private val activity: SettingsActivity,
    private val key: String
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
      valueText.text = format(progress)
  }

  override fun onStartTrackingTouch(sb: SeekBar) {
      // no-op
  }

  override fun onStopTrackingTouch(sb: SeekBar) {
      activity.writePrefInt(key, sb.progress)
  }
}
