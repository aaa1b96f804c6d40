/*
 * Listens to one class's row spinner: a change of option is applied to that class and the screen
 * is rebuilt.
 */
package com.alvidex.liquidglass.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class ClassAssignRowListener(
    private val initial: Int,
    private val activity: SettingsActivity,
    private val mode: SettingsActivity.AssignMode,
    private val cls: String,
    private val rebuild: Ref.ObjectRef<() -> Unit>
) : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(parent: AdapterView<*>?, sel: View?, position: Int, id: Long) {
      // initial is the position the spinner was built with, so the selection callback for that
      // same position neither re-applies it nor triggers a rebuild loop.
      if (position == initial) return
      activity.applyClassAssignment(mode, cls, position)
      (rebuild.element ?: throw UninitializedPropertyAccessException("lateinit property rebuild has not been initialized")).invoke()
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {
      // no-op
  }
}
