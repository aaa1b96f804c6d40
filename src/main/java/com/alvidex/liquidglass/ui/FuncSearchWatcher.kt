/*
 * Filters the function list as the user types. Each entry row is shown or hidden by matching the
 * query against its title, description and keywords. Sub-screen shortcuts that match are inflated
 * into a results list, and each opens its target screen when tapped. The headers and list
 * containers are then shown or hidden to match the counts.
 */
package com.alvidex.liquidglass.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.alvidex.liquidglass.R

class FuncSearchWatcher(
    private val entries: List<SettingsActivity.FuncEntry>,
    private val results: LinearLayout,
    private val activity: SettingsActivity,
    private val resultsHead: View,
    private val groupHead: View,
    private val groupList: View,
    private val view: View
) : TextWatcher {

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      // no-op
  }

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      // no-op
  }

  override fun afterTextChanged(s: Editable?) {
      // The query and the text it is searched in are both lowercased, so matching ignores case.
      val q = s?.toString()?.trim()?.lowercase() ?: ""
      var visibleCount = 0
      for (e in entries) {
          // The three parts are joined without separators, so a query can match across the
          // boundary between them.
          val hay = (activity.getString(e.titleRes) + activity.getString(e.descRes) + e.keywords).lowercase()
          // An empty query shows every row.
          val show = q.isEmpty() || hay.contains(q)
          view.findViewById<View>(e.rowId)?.visibility = visible(show)
          if (show) visibleCount++
      }
      // The results are rebuilt from scratch on every edit, so shortcuts from an earlier query
      // never linger.
      results.removeAllViews()
      var matched = 0
      // Sub-screen shortcuts are listed only while there is a query.
      if (q.isNotEmpty()) {
          for (sub in activity.funcSubs) {
              val hay = (activity.getString(sub.titleRes) + " " + sub.keywords).lowercase()
              if (hay.contains(q)) {
                  val row = activity.layoutInflater.inflate(R.layout.item_row, results, false)
                  val scr = activity.screens[sub.target]
                  // The subtitle is the target screen's title, or null when the screen is not
                  // found or its titleRes is 0.
                  activity.setupRow(row, activity.getString(sub.titleRes), scr?.titleRes?.takeIf { it != 0 }?.let { activity.getString(it) }, null)
                  row.setOnClickListener { activity.pushScreen(sub.target) }
                  results.addView(row)
                  matched++
              }
          }
      }
      resultsHead.visibility = visible(matched > 0)
      results.visibility = visible(matched > 0)
      // The group stays visible unless a non-empty query matched no entry row.
      groupHead.visibility = visible(q.isEmpty() || visibleCount > 0)
      groupList.visibility = visible(q.isEmpty() || visibleCount > 0)
      activity.logNavThrottled("func-search", "func search q=\"" + q + "\" visible=" + visibleCount + " sub=" + matched)
  }

  private fun visible(show: Boolean): Int = if (show) View.VISIBLE else View.GONE
}
