/*
 * Applies the option picked in a batch spinner to every class in the shared selection set, then
 * clears the set, puts the spinner back on entry 0 and runs the shared rebuild. Entry 0 is the
 * resting entry and does nothing. With nothing selected, a toast is shown and the spinner is reset
 * instead.
 */
package com.alvidex.liquidglass.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.log.Lg
import kotlin.jvm.internal.Ref

class ClassAssignBatchSpinnerListener(
    private val selected: LinkedHashSet<String>,
    private val activity: SettingsActivity,
    private val batchSpinner: Spinner,
    private val mode: SettingsActivity.AssignMode,
    private val rebuild: Ref.ObjectRef<() -> Unit>
) : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(parent: AdapterView<*>?, sel: View?, position: Int, id: Long) {
      // Entry 0 takes no action, so resetting the spinner to it below does nothing when the
      // callback fires again.
      if (position == 0) return
      if (selected.isEmpty()) {
          Toast.makeText(activity, R.string.ca_batch_count_zero, Toast.LENGTH_SHORT).show()
          batchSpinner.setSelection(0)
          return
      }
      // Copying to a list fixes the set of classes used, so the number logged matches the classes
      // assigned before the set is cleared.
      val batch = selected.toList()
      // The spinner position itself is passed as the option index.
      batch.forEach { activity.applyClassAssignment(mode, it, position) }
      Lg.i("SettingsNav", "class assign batch: " + batch.size + " classes -> option " + position + " (" + mode.name + ")")
      selected.clear()
      batchSpinner.setSelection(0)
      (rebuild.element ?: throw UninitializedPropertyAccessException("lateinit property rebuild has not been initialized")).invoke()
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {
      // no-op
  }
}
