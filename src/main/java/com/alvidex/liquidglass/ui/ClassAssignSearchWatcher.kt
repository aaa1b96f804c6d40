/*
 * Copies a search field's trimmed text into a shared query holder, logs it with a throttle key
 * tied to the assignment mode, then runs the shared rebuild callback. Because the query and the
 * callback are reached through Ref holders, the rebuild reads the query just stored, and the
 * callback must be set before the first edit.
 */
package com.alvidex.liquidglass.ui

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ClassAssignSearchWatcher(
    private val query: Ref.ObjectRef<String>,
    private val activity: SettingsActivity,
    private val mode: SettingsActivity.AssignMode,
    private val rebuild: Ref.ObjectRef<() -> Unit>
) : TextWatcher {

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      // no-op
  }

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      // no-op
  }

  override fun afterTextChanged(s: Editable?) {
      // A null Editable becomes an empty query.
      query.element = s?.toString()?.trim() ?: ""
      activity.logNavThrottled("ca-search-" + mode.name, "class assign search q=\"" + query.element + "\" (" + mode.name + ")")
      (rebuild.element ?: throw UninitializedPropertyAccessException("lateinit property rebuild has not been initialized")).invoke()
  }
}
