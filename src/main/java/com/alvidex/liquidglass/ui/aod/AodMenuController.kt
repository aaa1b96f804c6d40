/*
 * Wires an AOD settings screen inside the given root view. Three switches are read and written
 * through the caller's readBoolean and writeBoolean callbacks under fixed keys, and two navigation
 * rows run the openDisplay and openConfigs callbacks. bind must run first: it styles and fills
 * every view once and then sets the bound flag. After that, calls to bind or refresh only re-read
 * the stored values into the switches. Views missing from root are skipped, and only the bind path
 * logs them.
 */
package com.alvidex.liquidglass.ui.aod

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.log.Lg

class AodMenuController(
    private val context: Context,
    private val root: View,
    private val readBoolean: (key: String, default: Boolean) -> Boolean,
    private val writeBoolean: (key: String, value: Boolean) -> Unit,
    private val openDisplay: () -> Unit,
    private val openConfigs: () -> Unit,
) {
    /**
     * Set once bind finishes. Until then refresh does nothing; afterwards a repeat bind only
     * refreshes, so drawables and row click listeners are not applied a second time.
     */
    private var bound = false

    fun bind() {
        if (bound) {
            refresh()
            return
        }
        bindSwitch(R.id.aodSwitchWallpaper, "alive_aod_wallpaper", false)
        bindSwitch(R.id.aodSwitchScreen, "alive_aod_screen", false)
        bindSwitch(R.id.aodSwitchLockShow, "alive_aod_lock_show", false)
        bindRow(
            id = R.id.aodRowDisplay,
            title = R.string.settings_aod_display_row,
            desc = R.string.settings_aod_display_row_desc,
            icon = R.drawable.ic_row_config,
        ) { openDisplay() }
        bindRow(
            id = R.id.aodRowConfigs,
            title = R.string.settings_aod_configs_row,
            desc = R.string.settings_aod_configs_row_desc,
            icon = R.drawable.ic_row_palette,
        ) { openConfigs() }
        bound = true
        Lg.i(TAG, "aod menu bound")
    }

    /**
     * Missing switches are skipped silently here. Each key and default must match the ones
     * bindSwitch received for the same id, or the switch shows a different setting than the one it
     * writes.
     */
    fun refresh() {
        if (!bound) return
        refreshSwitch(R.id.aodSwitchWallpaper, "alive_aod_wallpaper", false)
        refreshSwitch(R.id.aodSwitchScreen, "alive_aod_screen", false)
        refreshSwitch(R.id.aodSwitchLockShow, "alive_aod_lock_show", false)
    }

    private fun bindSwitch(id: Int, key: String, default: Boolean) {
        // Thumb and track drawables are set only on this first-bind path; refresh touches nothing
        // but the checked state and its listener.
        val sw = root.findViewById<Switch>(id) ?: return missing(id)
        sw.thumbDrawable = ContextCompat.getDrawable(context, R.drawable.lg_sw_thumb)
        sw.trackDrawable = ContextCompat.getDrawable(context, R.drawable.lg_sw_track)
        refreshSwitch(id, key, default)
    }

    private fun refreshSwitch(id: Int, key: String, default: Boolean) {
        val sw = root.findViewById<Switch>(id) ?: return
        // Detaching the listener first keeps the programmatic isChecked change below from calling
        // writeBoolean, which would write back the value just read.
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = readBoolean(key, default)
        sw.setOnCheckedChangeListener { _, checked ->
            writeBoolean(key, checked)
            Lg.i(TAG, "aod menu $key=$checked")
        }
    }

    private fun bindRow(id: Int, title: Int, desc: Int, icon: Int, onClick: () -> Unit) {
        val row = root.findViewById<View>(id) ?: return missing(id)
        row.findViewById<TextView>(R.id.rowTitle)?.text = context.getString(title)
        row.findViewById<TextView>(R.id.rowDesc)?.apply {
            text = context.getString(desc)
            visibility = View.VISIBLE
        }
        row.findViewById<ImageView>(R.id.rowIcon)?.apply {
            setImageResource(icon)
            setColorFilter(context.getColor(R.color.lg_blued_ink))
        }
        row.setOnClickListener { onClick() }
    }

    private fun missing(id: Int) {
        Lg.w(TAG, "aod menu missing view 0x%x".format(id))
    }

    private companion object {
        const val TAG = "LgAodUi"
    }
}
