/*
 * Runs the whole settings UI inside one FrameLayout, replacing its single child each time the
 * current page changes. A tab tap, a function row or a search shortcut calls pushScreen with a key
 * into screens; show inflates that layout, runs its bind function, sets the toolbar title and
 * highlights the root tab, and onBackPressed pops the stack and restores the saved scroll. Each
 * bind function wires widgets through switch, intSeek, floatSeek and spinner, which seed
 * themselves from prefs() and write back through writePref. Every read tolerates prefs() being
 * null, and every write is skipped with a toast in that case.
 */
package com.alvidex.liquidglass.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.alvidex.liquidglass.App
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.RootBallLauncher
import com.alvidex.liquidglass.engine.SceneState
import com.alvidex.liquidglass.engine.SceneTimeline
import com.alvidex.liquidglass.engine.SystemSceneMotion
import com.alvidex.liquidglass.engine.transitionEdgeOf
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.hook.statusbar.StatusBarSettings
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.log.LogCapture
import com.alvidex.liquidglass.ui.aod.AodConfig
import com.alvidex.liquidglass.ui.aod.AodMenuController
import com.alvidex.liquidglass.ui.aod.AodPreviewView
import com.alvidex.liquidglass.ui.aod.AodStateBar
import com.alvidex.liquidglass.ui.aod.AodStyle
import com.alvidex.liquidglass.ui.aod.AodStyleCatalog
import com.alvidex.liquidglass.ui.aod.AodStyleSheet
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.roundToInt

/**
 * 设置主界面：底部三个页签（首页 / 功能 / 设置），功能列表可搜索，功能页按栈压入、返回弹出。
 * 每个控件写一个偏好键，全部经 Prefs.remote(App.serviceRef)，被 hook 进程以 Prefs.read 读同一分组。
 * 新页面：在 [screens] 加一项（标题、布局、绑定），需要时在 [funcRows] / [funcSubs] 加入口。
 */
class SettingsActivity : Activity() {

    /** 类分配的去向：玻璃预设，或圆角设置。 */
    enum class AssignMode { PRESET, CORNER }

    /** 功能列表的一行：标题、描述与关键词参与搜索，rowId 为该行视图。 */
    class FuncEntry(val titleRes: Int, val descRes: Int, val keywords: String, val rowId: Int)

    /** 子页面捷径：搜索命中时列出，点按打开 [target]。 */
    class FuncSub(val titleRes: Int, val keywords: String, val target: String)

    /** 一个页面：工具栏标题、布局与绑定。 */
    class Screen(val titleRes: Int, val layoutRes: Int, val bind: (View) -> Unit = {})

    /**
     * Maps screen keys to pages; every key passed to pushScreen or row must appear here, or
     * pushScreen logs a warning and does nothing. linkedMapOf keeps insertion order, and the
     * placeholder entry uses Screen's default no-op bind.
     */
    val screens: MutableMap<String, Screen> = linkedMapOf(
        "home" to Screen(R.string.settings_tab_home, R.layout.view_shell_home, ::bindHome),
        "func" to Screen(R.string.settings_tab_func, R.layout.view_shell_func, ::bindFunc),
        "settings" to Screen(R.string.settings_tab_settings, R.layout.view_shell_settings, ::bindSettings),
        "statusbar" to Screen(R.string.settings_func_statusbar, R.layout.view_cat_statusbar, ::bindStatusBar),
        "panel" to Screen(R.string.settings_func_panel, R.layout.view_shell_panel, ::bindPanel),
        "glass" to Screen(R.string.settings_func_glass, R.layout.view_shell_glass, ::bindGlass),
        "sampling" to Screen(R.string.settings_glass_sampling_entry, R.layout.view_glass_sampling, ::bindSampling),
        // 尚未接入的页面先显示占位页。
        "launcher" to Screen(R.string.settings_func_launcher, R.layout.view_shell_launcher, ::bindLauncher),
        "seedling" to placeholder(R.string.settings_func_seedling),
        "corner" to Screen(R.string.settings_func_corner, R.layout.view_shell_corner) { ClassAssignPages.bindCorner(this, it) },
        "aod" to Screen(R.string.settings_func_aod, R.layout.view_shell_aod, ::bindAod),
        "aod_display" to Screen(R.string.settings_aod_display_title, R.layout.view_shell_aod_display, ::bindAodDisplay),
        "aod_configs" to Screen(R.string.settings_aod_configs_title, R.layout.view_shell_aod_configs, ::bindAodConfigs),
        "class_assign" to Screen(R.string.settings_class_assign_glass, R.layout.view_class_assign) { ClassAssignPages.bindClassAssign(this, it, AssignMode.PRESET) },
        "corner_config" to Screen(R.string.settings_corner_config_default, R.layout.view_shell_corner_config) { ClassAssignPages.bindCornerConfig(this, it) },
        "corner_assign" to Screen(R.string.settings_corner_class_assign, R.layout.view_class_assign) { ClassAssignPages.bindClassAssign(this, it, AssignMode.CORNER) },
        "logpage" to Screen(R.string.settings_logpage_row, R.layout.view_shell_logpage, ::bindLogPage),
        "diagpage" to Screen(R.string.settings_diagpage_row, R.layout.view_shell_diagpage, ::bindDiagPage),
    )

    /** 功能列表各行与其打开的页面、图标。 */
    private val funcRows = listOf(
        Triple(FuncEntry(R.string.settings_func_statusbar, R.string.settings_func_statusbar_desc, "status bar 图标 信号 双卡 时钟 边距 顺序", R.id.funcRowStatusbar), "statusbar", R.drawable.ic_row_statusbar),
        Triple(FuncEntry(R.string.settings_func_panel, R.string.settings_func_panel_desc, "control center notification 控制中心 通知 粒子 倾斜 息屏", R.id.funcRowPanel), "panel", R.drawable.ic_row_panel),
        Triple(FuncEntry(R.string.settings_func_glass, R.string.settings_func_glass_desc, "glass render sf 玻璃 模糊 渲染 相册 计算器 采样 文字", R.id.funcRowGlass), "glass", R.drawable.ic_row_glass),
        Triple(FuncEntry(R.string.settings_func_launcher, R.string.settings_func_launcher_desc, "launcher 桌面 卡片 dock", R.id.funcRowLauncher), "launcher", R.drawable.ic_row_launcher),
        Triple(FuncEntry(R.string.settings_func_seedling, R.string.settings_func_seedling_desc, "seedling 流体云 胶囊", R.id.funcRowSeedling), "seedling", R.drawable.ic_row_seedling),
        Triple(FuncEntry(R.string.settings_func_corner, R.string.settings_func_corner_desc, "corner radius 圆角", R.id.funcRowCorner), "corner", R.drawable.ic_row_corner),
        Triple(FuncEntry(R.string.settings_func_aod, R.string.settings_func_aod_desc, "aod 息屏 锁屏", R.id.funcRowAod), "aod", R.drawable.ic_row_moon),
    )

    /**
     * Search-only shortcuts to sub-pages; each target must be a key of screens for the click to
     * open anything.
     */
    val funcSubs = listOf(
        FuncSub(R.string.settings_glass_sampling_entry, "capture 捕获 采样 帧率 刷新", "sampling"),
        FuncSub(R.string.settings_class_assign_glass, "class preset 类 预设 分配", "class_assign"),
        FuncSub(R.string.settings_logpage_row, "log 日志 抓取", "logpage"),
        FuncSub(R.string.settings_diagpage_row, "diag 诊断 悬浮球", "diagpage"),
    )

    /**
     * Bottom tab view ids paired with the screen key each tab opens as a fresh root.
     */
    private val tabs = listOf(R.id.navTabHome to "home", R.id.navTabFunc to "func", R.id.navTabSettings to "settings")
    /**
     * Back stack of screen keys. Its first element is the root tab used for tab highlighting, so
     * it must hold at least one key whenever show runs.
     */
    private val stack = ArrayList<String>()
    /**
     * Scroll offset per screen key, saved when a page is covered and read back when it is popped;
     * a key that appears twice in the stack shares one value.
     */
    private val savedScroll = HashMap<String, Int>()
    /**
     * Uptime of the last log line written per throttle key; logNavThrottled reads and updates it.
     */
    private val navLogAt = HashMap<String, Long>()
    /**
     * Host for the current page; show keeps exactly one child in it, so getChildAt(0) is always
     * the visible page.
     */
    private lateinit var content: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        content = requireViewById(R.id.settings_content)
        // Clearing the stack before pushing makes the tab the new root. pushScreen then finds no
        // previous entry, so no scroll is stored for the page being left.
        tabs.forEach { (id, key) -> requireViewById<View>(id).setOnClickListener { stack.clear(); pushScreen(key) } }
        // Starts on the home tab with a one-element stack.
        pushScreen("home")
    }

    /**
     * Saves the covered page's scroll, then pushes and shows the target at scroll 0. An unknown
     * key returns early and leaves the stack and the visible page untouched.
     */
    fun pushScreen(target: String) {
        if (target !in screens) { Lg.w(TAG, "no screen $target"); return }
        // Reads scrollY of the page root that show inflated; when content has no child yet, 0 is
        // stored.
        stack.lastOrNull()?.let { savedScroll[it] = content.getChildAt(0)?.scrollY ?: 0 }
        stack.add(target)
        show(target, 0)
        // Throttled under the single key "push", so rapid pushes log at most once per second.
        logNavThrottled("push", "push $target depth=${stack.size}")
    }

    /**
     * Pops one level when the stack is deeper than one. A lone non-home root, such as func or
     * settings, is replaced by home. Only a lone home falls through to the platform's back, which
     * ends the activity.
     */
    @Deprecated("Activity back handling", ReplaceWith("onBackPressedDispatcher"))
    override fun onBackPressed() {
        when {
            // The popped-to page is re-inflated and rebound from prefs, so its widgets show
            // current stored values, and its scroll comes from savedScroll, or 0 if none was
            // saved.
            stack.size > 1 -> { stack.removeAt(stack.size - 1); show(stack.last(), savedScroll[stack.last()] ?: 0) }
            // 页签根页返回首页，首页再返回才退出。
            stack.lastOrNull() != "home" -> { stack.clear(); stack.add("home"); show("home", 0) }
            else -> @Suppress("DEPRECATION") super.onBackPressed()
        }
    }

    /**
     * Builds the page from scratch on every visit. Because no view state is kept between visits,
     * each bind function must fully initialise its widgets from prefs.
     */
    private fun show(key: String, scroll: Int) {
        val screen = screens.getValue(key)
        content.removeAllViews()
        val page = layoutInflater.inflate(screen.layoutRes, content, false)
        content.addView(page)
        // Binding runs after addView, so bind functions can find views inside the page and attach
        // listeners to them.
        screen.bind(page)
        requireViewById<TextView>(R.id.toolbar).setText(screen.titleRes)
        // Tabs are dimmed to 0.5 except the one matching the stack root, so a sub-page such as
        // statusbar pushed from func keeps the func tab lit.
        tabs.forEach { (id, k) -> requireViewById<View>(id).alpha = if (k == stack.first()) 1f else 0.5f }
        // 弹回的页面在重新布局后恢复滚动位置。
        if (scroll > 0) page.viewTreeObserver.addOnGlobalLayoutListener(SwapPageLayoutListener(page, page, scroll))
    }

    /**
     * Drops a message if the same key logged less than NAV_LOG_MS earlier. The timestamp is only
     * updated when a line is written: with logs at 0, 400 and 1200 ms, the 400 ms one is dropped
     * and the 1200 ms one is written, because 1200 − 0 ≥ 1000.
     */
    fun logNavThrottled(key: String, msg: String) {
        val now = SystemClock.uptimeMillis()
        // No entry for the key gives null, which is not == true, so the first message for any key
        // is always written.
        if (navLogAt[key]?.let { now - it < NAV_LOG_MS } == true) return
        navLogAt[key] = now
        Lg.i(NAV_TAG, msg)
    }

    /**
     * Fills the shared row layout's title, description and icon. A null subtitle hides the
     * description and a null icon hides the icon view, so the title takes the freed space.
     */
    fun setupRow(row: View, title: String, subtitle: String?, icon: Int?) {
        row.requireViewById<TextView>(R.id.rowTitle).text = title
        row.requireViewById<TextView>(R.id.rowDesc).apply { text = subtitle; visibility = if (subtitle == null) View.GONE else View.VISIBLE }
        row.requireViewById<ImageView>(R.id.rowIcon).apply { if (icon != null) setImageResource(icon) else visibility = View.GONE }
    }

    /**
     * Resolves the string resources, fills the row, and makes a tap push target onto the stack.
     */
    internal fun row(page: View, id: Int, title: Int, desc: Int?, icon: Int?, target: String) {
        val row = page.requireViewById<View>(id)
        setupRow(row, getString(title), desc?.let(::getString), icon)
        row.setOnClickListener { pushScreen(target) }
    }

    // ───── 页面绑定 ─────

    private fun bindHome(page: View) {
        // Label beside the master switch; showState keeps it in step with the switch value.
        val state = page.requireViewById<TextView>(R.id.homeMasterState)
        fun showState(on: Boolean) = state.setText(if (on) R.string.settings_home_master_on else R.string.settings_home_master_off)
        // after runs on every toggle, right after the value has been written.
        switch(page, R.id.homeMasterSwitch, "master_enabled", after = ::showState)
        // Sets the label once at bind time; with prefs unavailable it shows the off text.
        showState(prefs()?.getBoolean("master_enabled", false) == true)
    }

    /**
     * Binds each function row to its target page and icon, then hands the searchable entries and
     * result views to the search watcher.
     */
    private fun bindFunc(page: View) {
        funcRows.forEach { (e, target, icon) -> row(page, e.rowId, e.titleRes, e.descRes, icon, target) }
        page.requireViewById<EditText>(R.id.funcSearch).addTextChangedListener(FuncSearchWatcher(
            funcRows.map { it.first }, page.requireViewById(R.id.funcResults), this, page.requireViewById(R.id.funcResultsHead),
            page.requireViewById(R.id.funcGroupHead), page.requireViewById(R.id.funcGroupList), page))
    }

    /**
     * Both logging switches default to off; the two rows open the log capture and diagnostics
     * pages.
     */
    private fun bindSettings(page: View) {
        switch(page, R.id.switchEnableLogs, "enable_logs")
        switch(page, R.id.switchEngineFullLog, "engine_full_log_enable")
        row(page, R.id.settingsLogPageRow, R.string.settings_logpage_row, R.string.settings_logpage_row_desc, R.drawable.ic_row_list, "logpage")
        row(page, R.id.settingsDiagPageRow, R.string.settings_diagpage_row, R.string.settings_diagpage_row_desc, R.drawable.ic_row_pulse, "diagpage")
    }

    /**
     * Each pair binds a switch to a boolean pref defaulting to false.
     */
    private fun bindStatusBar(page: View) {
        listOf(
            R.id.switchSbEnable to "sb_enable", R.id.switchSbHideNotifIcons to "sb_hide_notif_icons",
            R.id.switchSbHideNetworkType to "sb_hide_network_type", R.id.switchSbTypeRightOfSignal to "sb_type_right_of_signal",
            R.id.switchSbHideRoaming to "sb_hide_roaming", R.id.switchSbHideDataActivity to "sb_hide_data_activity",
            R.id.switchSbHideWifiActivity to "sb_hide_wifi_activity", R.id.switchSbHideWifiTech to "sb_hide_wifi_tech",
            R.id.switchSbHideMobileDataOff to "sb_hide_mobile_data_off", R.id.switchSbHideMobileWifi to "sb_hide_mobile_wifi",
            R.id.switchSbKeepSim25g to "sb_keep_sim25g", R.id.switchSbDualMerge to "sb_dual_merge",
            R.id.switchSbClockSeconds to "sb_clock_seconds", R.id.switchSbNotifRight to "sb_notif_right", R.id.switchSbDuo to "sb_duo",
        ).forEach { (id, key) -> switch(page, id, key) }
        // The simplify button is a toggle whose on/off state lives in isSelected, not in a switch;
        // alpha 1 versus 0.6 shows the state.
        val simplify = page.requireViewById<TextView>(R.id.btnSbSimplify)
        fun showSimplify(on: Boolean) { simplify.isSelected = on; simplify.alpha = if (on) 1f else 0.6f }
        showSimplify(prefs()?.getBoolean("sb_simplify", false) == true)
        simplify.setOnClickListener {
            // Flips the stored state, persists it, then sets the four related switches' checked
            // state to match.
            val on = !simplify.isSelected
            writePrefBoolean("sb_simplify", on); showSimplify(on)
            // 图标简化：网络类型、漫游、数据与 Wi-Fi 上下行箭头的开关随之开关
            listOf(R.id.switchSbHideNetworkType, R.id.switchSbHideRoaming, R.id.switchSbHideDataActivity, R.id.switchSbHideWifiActivity)
                .forEach { page.requireViewById<LgSwitch>(it).isChecked = on }
            // The toast only appears when simplify is turned on.
            if (on) Toast.makeText(this, R.string.sb_simplify_applied, Toast.LENGTH_SHORT).show()
        }
        // Stored as float with step 0.01: a stored 0.08 becomes progress 8 and displays "0.08".
        floatSeek(page, R.id.seekSbDualGap, R.id.valSbDualGap, "sb_dual_gap", 0.08f, 0.01f)
        // Default 0.25 gives progress 25 and displays "0.25".
        floatSeek(page, R.id.seekSbSecondaryScale, R.id.valSbSecondaryScale, "sb_secondary_scale", 0.25f, 0.01f)
        // -1 为不设置；拖动后写入 dp。
        intSeek(page, R.id.seekSbMarginLeft, R.id.valSbMarginLeft, "sb_margin_left", -1) { if (it < 0) "—" else "$it dp" }
        // Same −1 "not set" convention as the left margin.
        intSeek(page, R.id.seekSbMarginRight, R.id.valSbMarginRight, "sb_margin_right", -1) { if (it < 0) "—" else "$it dp" }
        // Builds the icon-order strip last, after the switches and seek bars are bound.
        bindIconOrder(page)
    }

    /** 图标顺序：点按某图标移到最前，写逗号分隔的 slot 列表；未设置时显示模块发布的当前顺序。 */
    private fun bindIconOrder(page: View) {
        // Rebuilt completely by fill after every change.
        val strip = page.requireViewById<LinearLayout>(R.id.sbOrderStrip)
        // Uses the user's saved order first, then the order the module published, then
        // DEFAULT_SLOTS when both are missing. A stored string that is present but only commas or
        // blanks gives an empty list rather than the default.
        fun order(): List<String> = (prefs()?.getString(StatusBarSettings.KEY_ICON_ORDER, null)
            ?: prefs()?.getString("statusbar_icon_order_current", null))?.split(',')?.filter { it.isNotBlank() } ?: DEFAULT_SLOTS
        // Clears and repopulates the strip with one outlined button per slot, in current order.
        fun fill() {
            strip.removeAllViews()
            for (slot in order()) strip.addView(TextView(this, null, 0, R.style.ShellBtnOutlined).apply {
                // getIdentifier returns 0 when no sb_slot_<slot> string exists, and the raw slot
                // name is then shown.
                val label = resources.getIdentifier("sb_slot_$slot", "string", packageName)
                text = if (label != 0) getString(label) else slot
                // Moves the tapped slot to the front and saves the full list. For example, with
                // mobile,wifi,battery, tapping battery writes battery,mobile,wifi. order() is read
                // again at tap time, not taken from the list used when the button was built.
                setOnClickListener { writePrefString(StatusBarSettings.KEY_ICON_ORDER, (listOf(slot) + (order() - slot)).joinToString(",")); fill() }
            })
        }
        // A null value removes the key, so order() falls back to the published order or the
        // defaults.
        page.requireViewById<View>(R.id.sbOrderReset).setOnClickListener { writePrefString(StatusBarSettings.KEY_ICON_ORDER, null); fill() }
        // Initial fill at bind time.
        fill()
    }

    /**
     * Defaults: the switches are off, dissolve speed is 100 and tilt strength is 8, each shown
     * through a formatted string resource.
     */
    private fun bindPanel(page: View) {
        switch(page, R.id.switchQsHideSecondaryGlass, "qs_hide_secondary_glass")
        // Controls the notification dissolve effect; its speed is set by the seek bar bound right
        // below.
        switch(page, R.id.switchNotificationDissolve, "notification_dissolve_enabled")
        intSeek(page, R.id.seekNotificationDissolveSpeed, R.id.notificationDissolveSpeedValue, "notification_dissolve_speed_percent", 100) {
            getString(R.string.settings_notification_dissolve_speed_value, it)
        }
        // Tilt on/off; its strength is set by the seek bar bound right below.
        switch(page, R.id.switchNotifTilt, "notif_tilt")
        intSeek(page, R.id.seekNotifTiltStrength, R.id.notifTiltStrengthValue, "notif_tilt_strength", 8) {
            getString(R.string.settings_notif_tilt_strength_value, it)
        }
        // The remaining two switches also default to off.
        switch(page, R.id.switchHeadsUpTextFollow, "heads_up_text_follow")
        switch(page, R.id.switchAliveAodHandoff, "alive_aod_handoff")
    }

    /**
     * Two capture intervals, with defaults of 500 and 2000, stored as ints and shown through
     * formatted string resources.
     */
    private fun bindLauncher(page: View) {
        // Card glass switch, off by default.
        switch(page, R.id.switchCardGlass, "card_glass")
        // Interval used while unlocked, default 500.
        intSeek(page, R.id.seekLauncherCaptureInterval, R.id.launcherCaptureIntervalValue, "launcher_capture_interval", 500) {
            getString(R.string.settings_launcher_capture_interval_value, it)
        }
        // Interval used while locked, default 2000.
        intSeek(page, R.id.seekLauncherCaptureIntervalLocked, R.id.launcherCaptureIntervalLockedValue, "launcher_capture_interval_locked", 2000) {
            getString(R.string.settings_launcher_capture_interval_locked_value, it)
        }
    }

    /**
     * Unlike most switches, glass_enable defaults to true.
     */
    private fun bindGlass(page: View) {
        switch(page, R.id.glassSwitch, "glass_enable", def = true)
        // Any stored value other than "sf", including a missing pref, selects the app radio.
        val mode = prefs()?.getString("render_mode", "app") ?: "app"
        page.requireViewById<RadioGroup>(R.id.glassRenderModeGroup).apply {
            check(if (mode == "sf") R.id.glassRadioRenderSf else R.id.glassRadioRenderApp)
            // Only the two known values are ever written back.
            setOnCheckedChangeListener { _, id -> writePrefString("render_mode", if (id == R.id.glassRadioRenderSf) "sf" else "app") }
        }
        // Step 1 shows whole numbers: the default 13 gives progress 13 and the label "13".
        floatSeek(page, R.id.seekBlurRadius, R.id.blurRadiusValue, "blur_radius", 13f, 1f)
        // Each pair binds a switch to a boolean pref defaulting to false.
        listOf(
            R.id.switchGalleryGlass to "gallery_glass_enable", R.id.switchCalculatorGlass to "calculator_glass_enable",
            R.id.switchSmartSidebarGlass to "smart_sidebar_glass_enable", R.id.switchAssistantScreenGlass to "assistant_screen_glass_enable",
            R.id.switchQuickSearchGlass to "quick_search_glass_enable", R.id.switchGalleryShaderProbe to "gallery_shader_probe_enable",
            R.id.switchElementGlass to "element_glass_enable", R.id.switchTextForceWhite to "text_force_white",
            R.id.switchTextContrast to "text_contrast",
        ).forEach { (id, key) -> switch(page, id, key) }
        // Only the int color values, in the same order as the spinner labels.
        val colors = MASK_TEXT_COLORS.map { it.second }
        // A stored color that is not in the list gives indexOf −1, which is clamped to 0, so the
        // first entry is selected.
        val current = colors.indexOf(prefs()?.getInt("mask_text_color", colors[0]) ?: colors[0]).coerceAtLeast(0)
        // The picked position indexes straight into colors, because labels and colors come from
        // the same list.
        spinner(page, R.id.spinnerMaskTextColor, MASK_TEXT_COLORS.map { getString(it.first) }, current) {
            writePrefInt("mask_text_color", colors[it])
        }
        // SF 通道工具：测试框与获取模块（两者都以本页 Activity 为宿主）。
        SfGlassTest.attach(this)
        // Attached on every bind of this page, before the buttons that use these helpers are
        // wired.
        SfModuleInstaller.attach(this)
        // Disabled while the test dialog is up and re-enabled in its completion callback, so
        // repeated taps cannot open several test boxes.
        val testBox = page.requireViewById<View>(R.id.glassBtnDalog)
        testBox.setOnClickListener { testBox.isEnabled = false; SfGlassTest.show { testBox.isEnabled = true } }
        // Root install and export both report through showToolResult.
        page.requireViewById<View>(R.id.glassBtnGetModule).setOnClickListener {
            glassDialog(MaterialAlertDialogBuilder(this).setTitle(R.string.settings_sf_get_module)
                .setMessage(R.string.settings_sf_install_warning)
                .setPositiveButton(R.string.settings_sf_install_root) { _, _ -> SfModuleInstaller.rootInstall(::showToolResult) }
                .setNegativeButton(R.string.settings_sf_install_export) { _, _ -> SfModuleInstaller.exportToDownloads(::showToolResult) })
        }
        // Both rows push sub-pages listed in screens.
        row(page, R.id.glassSamplingRow, R.string.settings_glass_sampling_entry, R.string.settings_glass_sampling_entry_desc, R.drawable.ic_row_image, "sampling")
        row(page, R.id.glassClassAssignRow, R.string.settings_class_assign_glass, R.string.settings_class_assign_glass_desc, R.drawable.ic_row_assign, "class_assign")
        // Binds the preset bar that sits at the bottom of this page.
        ClassAssignPages.bindPresetBar(this, page)
    }

    /**
     * prefs() is read once here; all writes below still go through writePref.
     */
    private fun bindSampling(page: View) {
        val p = prefs()
        val modes = listOf(R.string.settings_capture_mode_immediate, R.string.settings_capture_mode_on_change, R.string.settings_capture_mode_static)
        // The stored mode is clamped to the three labels, so any out-of-range value shows as the
        // nearest end.
        spinner(page, R.id.spinnerCaptureMode, modes.map(::getString), p?.let { Prefs.readIntCompat(it, "capture_mode", 0) }?.coerceIn(0, 2) ?: 0) {
            writePrefInt("capture_mode", it)
        }
        // Default scale is 0.25.
        val scale = p?.getFloat("bg_capture_scale", 0.25f) ?: 0.25f
        // Labels are percentages, 25% up to 100%. The stored float is matched by exact equality,
        // and an unmatched value selects 25%.
        spinner(page, R.id.spinnerCaptureScale, CAPTURE_SCALES.map { "${(it * 100).roundToInt()}%" }, CAPTURE_SCALES.indexOf(scale).coerceAtLeast(0)) {
            writePrefFloat("bg_capture_scale", CAPTURE_SCALES[it])
        }
        // Capture retry defaults to on; the experimental region capture defaults to off.
        switch(page, R.id.switchCaptureRetryEnabled, "capture_retry_enabled", def = true)
        switch(page, R.id.switchRegionCaptureExperimental, "region_capture_experimental")
        // Panel capture rate, default 60.
        intSeek(page, R.id.seekPanelCaptureHz, R.id.panelCaptureHzValue, "panel_capture_hz", 60) {
            getString(R.string.settings_panel_capture_hz_value, it)
        }
        // Periodic capture interval in ms, default 500.
        intSeek(page, R.id.seekPeriodicCaptureInterval, R.id.periodicCaptureIntervalValue, "bg_periodic_capture_interval_ms", 500) {
            getString(R.string.settings_periodic_capture_interval_value, it)
        }
    }

    // ───── 息屏 ─────

    private fun bindAod(page: View) = AodMenuController(this, page, { key, def -> prefs()?.getBoolean(key, def) ?: def },
        ::writePrefBoolean, { pushScreen("aod_display") }, { pushScreen("aod_configs") }).bind()

    /** 预览显示所选样式；状态条点按播放过渡、长按拖动逐帧标定；应用把所选配置或内置样式的 id 写入 aod_apply。 */
    private fun bindAodDisplay(page: View) {
        // Previews the style that aod_apply resolves to; nothing is written until Apply is tapped.
        val preview = page.requireViewById<AodPreviewView>(R.id.aodPreview)
        // State bar that drives the preview through taps and scrubbing.
        val bar = page.requireViewById<AodStateBar>(R.id.aodStateBar)
        // Holds either a saved config id or a built-in style id, and is changed by pick.
        var picked = prefs()?.getString("aod_apply", null)
        preview.style = aodStyleOf(picked)
        // The preview always starts in the AOD state at bind time.
        var scene = SceneState.AOD
        // At most one transition animation runs at a time; taps and scrub start cancel it.
        var anim: ValueAnimator? = null
        bar.listener = object : AodStateBar.Listener {
            // A tap on the current state, or on any pair that transitionEdgeOf does not connect,
            // is ignored, leaving the scene and the active index unchanged.
            override fun onTap(index: Int) {
                val to = SceneState.entries[index]
                val edge = transitionEdgeOf(scene, to) ?: return
                scene = to
                bar.setActive(index)
                // Cancelling first stops the previous animator from writing frames into the
                // preview after the new one starts.
                anim?.cancel()
                anim = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = SystemSceneMotion.durationOf(edge)
                    // Linear interpolation passes elapsed time straight through as the progress
                    // given to render.
                    interpolator = LinearInterpolator()
                    addUpdateListener { preview.render(to, edge, it.animatedValue as Float) }
                    start()
                }
            }
            // Scrubbing starts from the current scene's point on the timeline so the preview does
            // not jump.
            override fun onScrubStart() {
                anim?.cancel()
                bar.setScrub(true, SceneTimeline.anchor(scene))
                preview.renderScrub(SceneTimeline.anchor(scene))
            }
            override fun onScrubMove(t: Float) = preview.renderScrub(t)
            // 松手停到最近的状态。
            override fun onScrubEnd(t: Float) {
                // Snaps to the nearest of three states: t = 0.7 gives 1.4, which rounds to index
                // 1. This relies on t staying within 0..1.
                val index = (t * 2f).roundToInt()
                scene = SceneState.entries[index]
                bar.setActive(index)
                preview.render(scene, null, 0f)
            }
        }
        // Changing the pick only updates the preview; aod_apply is left as it was.
        fun pick(id: String) { picked = id; preview.style = aodStyleOf(id) }
        page.requireViewById<View>(R.id.aodDockStyle).setOnClickListener {
            // The two pick callbacks, for a saved config and for a built-in style, both store the
            // chosen id. Import only shows a toast.
            AodStyleSheet(this, aodConfigs(), picked, { pick(it.id) }, { pick(it.id) }, {
                Toast.makeText(this, R.string.settings_aod_import_unavailable, Toast.LENGTH_SHORT).show()
            }).show()
        }
        page.requireViewById<View>(R.id.aodApply).setOnClickListener {
            // With nothing picked, the style currently shown is applied by its id.
            writePrefString("aod_apply", picked ?: preview.style.id)
            Toast.makeText(this, R.string.settings_aod_applied, Toast.LENGTH_SHORT).show()
        }
    }

    /** 已存配置列表；新建以当前应用的样式保存一份。 */
    private fun bindAodConfigs(page: View) {
        // Holds one row per saved config and is refilled after each addition.
        val list = page.requireViewById<LinearLayout>(R.id.aodConfigList)
        fun fill() {
            // Configs are re-read from prefs on each fill, so the list reflects the latest write.
            val configs = aodConfigs()
            list.removeAllViews()
            for (c in configs) list.addView(layoutInflater.inflate(R.layout.item_row, list, false).also {
                // Rows show the config name and the name of the style it is based on; they have no
                // click action.
                setupRow(it, c.name, getString(R.string.settings_aod_config_based_on, getString(AodStyleCatalog.find(c.styleId).nameRes)), null)
            })
            // The empty-state view shows only when no configs are stored.
            page.requireViewById<View>(R.id.aodConfigEmpty).visibility = if (configs.isEmpty()) View.VISIBLE else View.GONE
        }
        page.requireViewById<View>(R.id.aodConfigAdd).setOnClickListener {
            // Read fresh on each tap, so the numbering follows the stored count: with 2 configs
            // the new one gets number 3.
            val configs = aodConfigs()
            // The new config copies the style currently applied.
            val style = aodStyleOf(prefs()?.getString("aod_apply", null))
            val name = getString(R.string.settings_aod_config_new_name, configs.size + 1)
            // A random UUID gives each config an id distinct from the other saved configs.
            writeAodConfigs(configs + AodConfig(UUID.randomUUID().toString(), name, style.id))
            Toast.makeText(this, R.string.settings_aod_config_created, Toast.LENGTH_SHORT).show()
            fill()
        }
        fill()
    }

    /** aod_config_list：JSON 数组，每项 id、name、styleId。 */
    private fun aodConfigs(): List<AodConfig> = runCatching {
        // A missing key parses as an empty array. Any parse failure, including an entry without id
        // or name, makes the whole list empty rather than partial.
        val a = JSONArray(prefs()?.getString("aod_config_list", null) ?: "[]")
        // styleId is optional and falls back to null.
        List(a.length()) { a.getJSONObject(it).run { AodConfig(getString("id"), getString("name"), optString("styleId", null)) } }
    }.getOrDefault(emptyList())

    /**
     * Rewrites the whole array; no entry is updated on its own.
     */
    private fun writeAodConfigs(configs: List<AodConfig>) = writePrefString("aod_config_list",
        JSONArray(configs.map { JSONObject().put("id", it.id).put("name", it.name).put("styleId", it.styleId) }).toString())

    /** aod_apply 存已存配置的 id 或内置样式的 id。 */
    private fun aodStyleOf(id: String?): AodStyle = AodStyleCatalog.find(aodConfigs().find { it.id == id }?.styleId ?: id)

    /** 日志抓取：开始前先在后台探测 root（最长约 10 秒），状态行与抓取列表随之刷新。 */
    private fun bindLogPage(page: View) {
        // Binds the capture-all switch; its value is read when a capture starts.
        switch(page, R.id.switchCaptureAll, "capture_all")
        // Same view that switch just bound, kept to read isChecked at start time.
        val all = page.requireViewById<LgSwitch>(R.id.switchCaptureAll)
        setupRow(page.requireViewById(R.id.captureStartRow), getString(R.string.settings_capture_start), getString(R.string.settings_capture_start_desc), null)
        setupRow(page.requireViewById(R.id.captureStopRow), getString(R.string.settings_capture_stop), null, null)
        // Shows the probing state right away, then runs the root check and the start off the main
        // thread.
        page.requireViewById<View>(R.id.captureStartRow).setOnClickListener {
            showCapture(page, R.string.settings_capture_probing)
            // Read on the main thread before the worker starts, so the worker never touches the
            // view.
            val includeAll = all.isChecked
            // The worker returns null on success and an error string id otherwise; the start is
            // only attempted once the root check passes.
            background({ if (!LogCapture.probeSu()) R.string.settings_capture_no_root else if (LogCapture.start(this, includeAll)) null else R.string.settings_capture_failed }) {
                // A null note makes showCapture show running or idle.
                showCapture(page, it)
            }
        }
        // Stops on a worker thread, then redraws without a note.
        page.requireViewById<View>(R.id.captureStopRow).setOnClickListener { background(LogCapture::stop) { showCapture(page) } }
        // Initial draw when the page is bound.
        showCapture(page)
    }

    /** 状态行：[note] 为探测中或失败的说明，否则按是否在抓取显示；列表按时间新的在前。 */
    private fun showCapture(page: View, note: Int? = null) {
        // Read once so the title and chip agree within one redraw.
        val running = LogCapture.isRunning
        // The note takes priority over the running state, so a failure message stays up even if
        // capture is running.
        page.requireViewById<View>(R.id.captureStatusRow).requireViewById<TextView>(R.id.rowTitle).text = when {
            note != null -> getString(note)
            running -> getString(R.string.settings_capture_running, LogCapture.currentFile?.name)
            else -> getString(R.string.settings_capture_idle)
        }
        val chip = page.requireViewById<TextView>(R.id.captureStatusChip)
        when {
            // Probing shows the warning chip; after a failed start the idle chip gets the error
            // background.
            note == R.string.settings_capture_probing -> chip(chip, R.string.settings_chip_capture_probing, R.drawable.bg_chip_warn)
            running -> chip(chip, R.string.settings_chip_capture_running, R.drawable.bg_chip_on)
            else -> chip(chip, R.string.settings_chip_capture_idle, if (note != null) R.drawable.bg_chip_error else R.drawable.bg_chip)
        }
        val list = page.requireViewById<LinearLayout>(R.id.captureList)
        // The list is rebuilt from the capture files on every call.
        list.removeAllViews()
        val files = LogCapture.listCaptures(this)
        // Size is whole KiB by integer division: a file of 1536 bytes shows 1.
        val lines = files.map { getString(R.string.settings_capture_item, it.name, (it.length() / 1024).toInt()) }
            .ifEmpty { listOf(getString(R.string.settings_capture_empty)) }
        for (line in lines) list.addView(TextView(this, null, 0, R.style.ShellHint).apply { text = line })
    }

    /** Root 悬浮球：启停行与状态 chip；打开本页时探活一次，桥随球起停（RootBallLauncher 负责）。 */
    private fun bindDiagPage(page: View) {
        // The start and stop rows have no other state; only the chip reflects progress.
        setupRow(page.requireViewById(R.id.rootBallStartRow), getString(R.string.settings_root_ball_start), getString(R.string.settings_root_ball_start_desc), null)
        setupRow(page.requireViewById(R.id.rootBallStopRow), getString(R.string.settings_root_ball_stop), null, null)
        // Start and stop are handed to the launcher, which reports back through onState.
        page.requireViewById<View>(R.id.rootBallStartRow).setOnClickListener { RootBallLauncher.start() }
        page.requireViewById<View>(R.id.rootBallStopRow).setOnClickListener { RootBallLauncher.stop() }
        // Shows the launcher's state as a chip.
        val chip = page.requireViewById<TextView>(R.id.rootBallStatusChip)
        // The when covers each of the four launcher states.
        val show = { s: RootBallLauncher.State ->
            when (s) {
                RootBallLauncher.State.IDLE -> chip(chip, R.string.settings_chip_ball_idle, R.drawable.bg_chip)
                RootBallLauncher.State.STARTING -> chip(chip, R.string.settings_chip_ball_starting, R.drawable.bg_chip_warn)
                RootBallLauncher.State.RUNNING -> chip(chip, R.string.settings_chip_ball_running, R.drawable.bg_chip_on)
                RootBallLauncher.State.ERROR -> chip(chip, R.string.settings_chip_ball_error, R.drawable.bg_chip_error)
            }
        }
        // Assignment replaces any earlier listener, so only the most recently bound diag page
        // receives updates.
        RootBallLauncher.onState = show
        // Shows the current state before the probe reports.
        show(RootBallLauncher.state)
        // Probed once per bind of this page.
        RootBallLauncher.probeBall()
    }

    /**
     * Sets the chip's text and background in one call.
     */
    private fun chip(chip: TextView, text: Int, bg: Int) { chip.setText(text); chip.setBackgroundResource(bg) }

    /** [work] 在后台线程跑，结果回主线程交给 [then]。 */
    private fun <T> background(work: () -> T, then: (T) -> Unit) { Thread { val r = work(); runOnUiThread { then(r) } }.start() }

    /** 应用的弹窗：显示后交给 DialogGlass（sf 模式下弹窗区域上玻璃）。 */
    private fun glassDialog(builder: MaterialAlertDialogBuilder) = DialogGlass.arm(builder.show())

    private fun showToolResult(msg: String) {
        // Result callbacks can arrive after the activity is destroyed; the isDestroyed check skips
        // the dialog then.
        if (!isDestroyed) glassDialog(MaterialAlertDialogBuilder(this).setMessage(msg).setPositiveButton(android.R.string.ok, null))
    }

    // ───── 控件 ─────

    private fun switch(page: View, id: Int, key: String, def: Boolean = false, after: (Boolean) -> Unit = {}) {
        val sw = page.requireViewById<LgSwitch>(id)
        sw.isChecked = prefs()?.getBoolean(key, def) ?: def
        sw.setOnCheckedChangeListener { _, on -> writePrefBoolean(key, on); after(on) }
    }

    private fun intSeek(page: View, seekId: Int, valueId: Int, key: String, def: Int, format: (Int) -> String) {
        val sb = page.requireViewById<SeekBar>(seekId)
        val value = page.requireViewById<TextView>(valueId)
        // Progress comes from the stored int, or def when prefs are unavailable.
        sb.progress = prefs()?.let { Prefs.readIntCompat(it, key, def) } ?: def
        // The label starts from the seeded value; later updates and writes are left to
        // IntSeekBarListener.
        value.text = format(sb.progress)
        sb.setOnSeekBarChangeListener(IntSeekBarListener(value, format, this, key))
    }

    /** 浮点项：进度 × [step] 为值，松手时写入。 */
    private fun floatSeek(page: View, seekId: Int, valueId: Int, key: String, def: Float, step: Float) {
        // Stored value = progress × step, written only on release while the label follows the
        // drag.
        val sb = page.requireViewById<SeekBar>(seekId)
        val value = page.requireViewById<TextView>(valueId)
        // Steps below 1 show two decimals, otherwise a rounded whole number: 8 × 0.01 shows "0.08"
        // and 13 × 1 shows "13".
        fun format(p: Int) = if (step < 1f) "%.2f".format(p * step) else "${(p * step).roundToInt()}"
        // Inverse of the write: the stored value divided by step and rounded. 0.08 / 0.01 gives 8.
        sb.progress = ((prefs()?.getFloat(key, def) ?: def) / step).roundToInt()
        value.text = format(sb.progress)
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) { value.text = format(progress) }
            override fun onStartTrackingTouch(s: SeekBar) {}
            // The float is written once per drag, when the finger is lifted.
            override fun onStopTrackingTouch(s: SeekBar) = writePrefFloat(key, s.progress * step)
        })
    }

    /**
     * The initial selection is stored through the adapter and setSelection before the listener is
     * attached.
     */
    private fun spinner(page: View, id: Int, labels: List<String>, selected: Int, onPick: (Int) -> Unit) {
        val sp = page.requireViewById<Spinner>(id)
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        sp.setSelection(selected)
        // Starts at the initial selection, so a callback for the position already shown, such as
        // the one Spinner may deliver after setSelection, does not write.
        var current = selected
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only a real change updates current and calls onPick.
                if (position != current) { current = position; onPick(position) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // ───── 偏好写入 ─────

    internal fun prefs(): SharedPreferences? = App.serviceRef?.let { runCatching { Prefs.remote(it) }.getOrNull() }

    /**
     * Shared by every typed writer. With prefs unavailable it toasts and logs, and nothing is
     * written.
     */
    private fun writePref(key: String, value: Any?, put: SharedPreferences.Editor.() -> Unit) {
        val p = prefs() ?: run {
            Toast.makeText(this, R.string.config_framework_not_ready, Toast.LENGTH_SHORT).show()
            Lg.w(TAG, "write $key skipped: framework not ready")
            return
        }
        // apply() commits asynchronously; the edit is built by the typed put lambda.
        p.edit().apply(put).apply()
        // The log records every successful write with its value.
        Lg.i(TAG, "pref $key=$value")
    }

    /**
     * Writes a boolean pref.
     */
    fun writePrefBoolean(key: String, value: Boolean) = writePref(key, value) { putBoolean(key, value) }
    /**
     * Writes an int pref.
     */
    fun writePrefInt(key: String, value: Int) = writePref(key, value) { putInt(key, value) }
    /**
     * Writes a float pref.
     */
    fun writePrefFloat(key: String, value: Float) = writePref(key, value) { putFloat(key, value) }
    /**
     * A null value removes the key, which readers treat as unset.
     */
    internal fun writePrefString(key: String, value: String?) = writePref(key, value) { if (value == null) remove(key) else putString(key, value) }

    /** 类 [cls] 的圆角覆写（px）写入 glass_corner_overrides。 */
    fun writeCornerOverride(cls: String, px: Float) {
        // Read-modify-write of the whole map: the existing overrides are decoded, this class's
        // entry is set or replaced, and the map is re-encoded.
        val map = GlassRegistry.parseCornerOverrides(prefs()?.getString("glass_corner_overrides", null)).toMutableMap()
        map[cls] = px
        writePrefString("glass_corner_overrides", GlassRegistry.encodeCornerOverrides(map))
    }

    /**
     * 把 [cls] 分配到 [option]；行与批量下拉框同序，0 为默认。
     * PRESET：先从所有预设移除该类，option n 再加入第 n 个预设。
     * CORNER：0 清除该类的圆角覆写，1 跟随统一圆角（记为 CORNER_UNIFIED），2 打开按类圆角对话框。
     */
    fun applyClassAssignment(mode: AssignMode, cls: String, option: Int) {
        // Returns silently with no toast when prefs are unavailable, unlike writePref.
        val p = prefs() ?: return
        when (mode) {
            AssignMode.PRESET -> {
                // Every preset is rebuilt. The class is removed from all of them and re-added only
                // to the preset at index option − 1, so option 0 leaves it in none and option 2
                // places it in the second preset.
                val presets = GlassRegistry.parsePresets(p.getString("glass_presets", null)).mapIndexed { i, preset ->
                    val others = preset.classes - cls
                    preset.copy(classes = if (i == option - 1) others + cls else others)
                }
                // All presets are written back in one string.
                writePrefString("glass_presets", GlassRegistry.encodePresets(presets))
            }
            // Option 0 drops this class from the override map; any other entry is kept as is.
            AssignMode.CORNER -> if (option == 0) {
                val map = GlassRegistry.parseCornerOverrides(p.getString("glass_corner_overrides", null)) - cls
                writePrefString("glass_corner_overrides", GlassRegistry.encodeCornerOverrides(map))
            } else if (option == 1) writeCornerOverride(cls, GlassRegistry.CORNER_UNIFIED)
            else ClassAssignPages.showCornerRadiusDialog(this, cls)
        }
        // Logged under the navigation tag with the mode name.
        Lg.i(NAV_TAG, "class assign $cls -> $option (${mode.name})")
    }

    /**
     * Constants and helpers that do not depend on an instance.
     */
    companion object {
        /**
         * Log tag for pref writes and missing screens.
         */
        private const val TAG = "Settings"
        /**
         * Log tag for navigation, preview and class-assignment lines.
         */
        private const val NAV_TAG = "SettingsNav"
        /**
         * Minimum gap between two logs under the same throttle key.
         */
        private const val NAV_LOG_MS = 1000L

        /**
         * Fallback icon order when neither a saved order nor a published one exists.
         */
        private val DEFAULT_SLOTS = listOf("mobile", "wifi", "battery", "alarm", "mute", "accessibility")
        /**
         * Order matches the scale spinner's positions; positions index straight into this list.
         */
        private val CAPTURE_SCALES = listOf(0.25f, 0.5f, 0.75f, 1f)
        /**
         * Label resources paired with the int stored in mask_text_color; position in this list is
         * the spinner position.
         */
        private val MASK_TEXT_COLORS = listOf(
            R.string.settings_mask_text_color_white to 0xFFFFFFFF.toInt(),
            R.string.settings_mask_text_color_lightgray to 0xFFD0D0D0.toInt(),
            R.string.settings_mask_text_color_gray to 0xFF8A8A8A.toInt(),
        )

        /**
         * A page with no bindings.
         */
        private fun placeholder(titleRes: Int) = Screen(titleRes, R.layout.view_shell_placeholder)

        /** 统一圆角预览：[r] px 作用到预览块并显示数值。 */
        fun applyCornerPreview(valueText: TextView, activity: SettingsActivity, bg: GradientDrawable, preview: View, r: Float) {
            // Shown as whole pixels, while the drawable gets the exact float.
            valueText.text = "${r.roundToInt()} px"
            bg.cornerRadius = r
            // The drawable is assigned again after its radius changes.
            preview.background = bg
            // Uses one throttle key, so a continuous drag logs at most once per second.
            activity.logNavThrottled("corner-preview", "corner preview ${r.roundToInt()}px")
        }

        /**
         * Formats a whole dp value for display.
         */
        fun cornerDpText(activity: SettingsActivity, dp: Int): CharSequence = "$dp dp"
    }
}
