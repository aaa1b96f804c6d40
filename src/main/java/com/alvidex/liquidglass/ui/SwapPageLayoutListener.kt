/*
 * A one-shot listener that restores the scroller's vertical offset once the page has been laid out
 * again, with the horizontal scroll set to 0.
 */
package com.alvidex.liquidglass.ui

import android.view.View
import android.view.ViewTreeObserver

class SwapPageLayoutListener(
    private val page: View,
    private val scroller: View,
    private val saved: Int
) : ViewTreeObserver.OnGlobalLayoutListener {

  override fun onGlobalLayout() {
      // Removing itself first makes the restore run only once, so later layouts do not undo the
      // user's own scrolling.
      page.viewTreeObserver.removeOnGlobalLayoutListener(this)
      scroller.scrollTo(0, saved)
  }
}
