/*
 * Builds the settings screens that map UI classes to glass presets or corner options, manage the
 * preset list and edit corner radii. All data is read from and written to the activity's
 * preferences as strings that GlassRegistry encodes and parses. Each screen rereads the
 * preferences whenever it redraws, so the rebuild closures and fill functions are the refresh path
 * after any write. bindClassAssign keeps its selection set and search query in local refs shared
 * by the row, batch and search listeners. The caList view's tag carries a Runnable so the corner
 * dialog can run the same rebuild when it is dismissed.
 */
package com.alvidex.liquidglass.ui

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.log.Lg
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * 类分配、玻璃预设与圆角的页面与对话框。
 * - 类分配：模块见过的类（glass_classes），可搜索；每行一个下拉框，勾选后可批量分配。
 *   行下拉框与批量下拉框同序：行的 0 为默认，批量的 0 为静止项，其余位置含义相同。
 * - 玻璃预设：玻璃页的预设栏与管理对话框（新建、重命名、删除、PARAM_KEYS 参数），写 glass_presets。
 * - 圆角：统一圆角（实时预览）与按类圆角对话框（半径、自适应、同步宿主），写 GlassRegistry 读取的键。
 */
object ClassAssignPages {

    private const val TAG = "ClassAssign"
    /** 统一圆角未设置时的半径（px）。 */
    const val UNIFIED_CORNER_DEF = 16f
    private const val CORNER_DP_MAX = 48

    // ───── 类分配 ─────

    fun bindClassAssign(a: SettingsActivity, page: View, mode: SettingsActivity.AssignMode) {
        val list = page.requireViewById<LinearLayout>(R.id.caList)
        val count = page.requireViewById<TextView>(R.id.caBatchCount)
        val batch = page.requireViewById<Spinner>(R.id.caBatchSpinner)
        // The query and the rebuild function live in Ref boxes so the search watcher, the row
        // listeners and the rebuild closure all read and change the same values.
        val query = Ref.ObjectRef<String>().apply { element = "" }
        // rebuild is assigned only after declaration because the row listeners created inside it
        // need a reference back to it.
        val rebuild = Ref.ObjectRef<() -> Unit>()
        // Checked classes survive rebuilds from searching or reassignment because each row
        // restores its checkbox from this set; insertion order is kept.
        val selected = LinkedHashSet<String>()
        fun showCount() { count.text = a.getString(R.string.ca_batch_count, selected.size) }
        // Each run rereads glass_classes and keeps a class when the class name, its label or its
        // location string contains the query, ignoring case; an empty query keeps every class.
        rebuild.element = {
            list.removeAllViews()
            val q = query.element
            val classes = GlassRegistry.parseClasses(a.prefs()?.getString("glass_classes", null)).map { it.cls }
                .filter { cls -> q.isEmpty() || listOfNotNull(cls, GlassRegistry.classLabel(cls), location(a, cls)).any { it.contains(q, true) } }
            if (classes.isEmpty()) list.addView(TextView(a, null, 0, R.style.ShellHint).apply { setText(R.string.ca_empty) })
            val labels = options(a, mode, batch = false)
            for (cls in classes) {
                val item = a.layoutInflater.inflate(R.layout.item_class_assign, list, false)
                item.requireViewById<TextView>(R.id.caTitle).text = GlassRegistry.classLabel(cls)
                item.requireViewById<TextView>(R.id.caClass).text = listOfNotNull(location(a, cls), cls).joinToString("\n")
                item.requireViewById<CheckBox>(R.id.caCheck).apply {
                    // The state is restored before the listener is attached, so restoring it does
                    // not change the set or the count.
                    isChecked = cls in selected
                    setOnCheckedChangeListener { _, on -> if (on) selected.add(cls) else selected.remove(cls); showCount() }
                }
                // position and options use the same index scheme, so initial indexes straight into
                // labels.
                val initial = position(a, mode, cls)
                item.requireViewById<Spinner>(R.id.caPreset).apply {
                    adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, labels)
                    setSelection(initial)
                    onItemSelectedListener = ClassAssignRowListener(initial, a, mode, cls, rebuild)
                }
                // 圆角模式点按一行调整该类的半径与开关。
                if (mode == SettingsActivity.AssignMode.CORNER) item.setOnClickListener { showCornerRadiusDialog(a, cls) }
                list.addView(item)
            }
            showCount()
        }
        // 对话框关闭后经此刷新列表。
        list.tag = Runnable { rebuild.element() }
        // This list starts with a placeholder instead of a default, so index 0 of the batch
        // spinner means no action.
        batch.adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, options(a, mode, batch = true))
        batch.onItemSelectedListener = ClassAssignBatchSpinnerListener(selected, a, batch, mode, rebuild)
        page.requireViewById<EditText>(R.id.caSearch).addTextChangedListener(ClassAssignSearchWatcher(query, a, mode, rebuild))
        rebuild.element()
    }

    /** 下拉框各项：行以默认开头，批量以静止项开头；圆角的「自定义数值」只在行中（打开对话框）。 */
    private fun options(a: SettingsActivity, mode: SettingsActivity.AssignMode, batch: Boolean): List<String> = when (mode) {
        // With presets A and B, rows show [default, A, B] and the batch spinner shows
        // [placeholder, A, B]. position uses indexOfLast + 1, so a class in no preset gets 0 and a
        // class in both A and B gets 2.
        SettingsActivity.AssignMode.PRESET ->
            listOf(a.getString(if (batch) R.string.ca_batch_placeholder else R.string.ca_option_default)) + presets(a).map { it.name }
        // Corner rows have three entries (default, unified, custom value), but the batch list
        // stops after unified, so batch index 2 never occurs.
        SettingsActivity.AssignMode.CORNER ->
            listOf(a.getString(if (batch) R.string.ca_batch_placeholder_corner else R.string.ca_option_corner_default),
                a.getString(R.string.settings_corner_config_default)) +
                if (batch) emptyList() else listOf(a.getString(R.string.corner_custom_value))
    }

    /** 类当前的行下拉框位置。 */
    private fun position(a: SettingsActivity, mode: SettingsActivity.AssignMode, cls: String): Int = when (mode) {
        // 同一类在多个预设中时，GlassRegistry 取靠后的预设。
        SettingsActivity.AssignMode.PRESET -> presets(a).indexOfLast { cls in it.classes } + 1
        // No override maps to row 0, the CORNER_UNIFIED value to row 1, and any other stored value
        // to row 2, the custom entry.
        SettingsActivity.AssignMode.CORNER -> when (overrides(a)[cls]) {
            null -> 0
            GlassRegistry.CORNER_UNIFIED -> 1
            else -> 2
        }
    }

    /**
     * Resolves a string resource named by the class's location key in this package; no key or an
     * unresolved name (id 0) gives null.
     */
    private fun location(a: SettingsActivity, cls: String): String? = GlassRegistry.classLocationKey(cls)
        ?.let { a.resources.getIdentifier(it, "string", a.packageName) }?.takeIf { it != 0 }?.let(a::getString)

    // ───── 玻璃预设 ─────

    private fun presets(a: SettingsActivity) = GlassRegistry.parsePresets(a.prefs()?.getString("glass_presets", null))

    /**
     * Overwrites the whole glass_presets string with the encoded list.
     */
    private fun savePresets(a: SettingsActivity, list: List<GlassRegistry.Preset>) =
        a.writePrefString("glass_presets", GlassRegistry.encodePresets(list))

    /**
     * A read-modify-write of the full list: only the preset with a matching id is transformed, so
     * an unknown id writes the list back unchanged.
     */
    private fun editPreset(a: SettingsActivity, id: String, f: (GlassRegistry.Preset) -> GlassRegistry.Preset) =
        savePresets(a, presets(a).map { if (it.id == id) f(it) else it })

    /** 玻璃页的预设栏：每个预设一枚，点按改参数；「管理预设」打开列表。 */
    fun bindPresetBar(a: SettingsActivity, page: View) {
        val bar = page.requireViewById<LinearLayout>(R.id.glassPresetBar)
        // fill is handed to the parameter dialog as its callback, so the chips are redrawn with
        // the current names and class counts after editing.
        fun fill() {
            bar.removeAllViews()
            val presets = presets(a)
            if (presets.isEmpty()) bar.addView(TextView(a, null, 0, R.style.ShellHint).apply { setText(R.string.glass_preset_empty) })
            presets.forEach { pr ->
                bar.addView(chip(a, a.getString(R.string.glass_preset_name_fmt, pr.name, pr.classes.size)) { showPresetParams(a, pr.id, ::fill) })
            }
        }
        // The management dialog calls fill from its dismiss listener, which covers the creations,
        // renames and deletions made there.
        page.requireViewById<View>(R.id.glassPresetConfigBtn).setOnClickListener { showPresetList(a, ::fill) }
        fill()
    }

    private fun chip(a: SettingsActivity, text: String, onClick: () -> Unit) = TextView(a, null, 0, R.style.ShellBtnOutlined).apply {
        this.text = text
        setOnClickListener { onClick() }
        // The start margin is 6 dp converted to pixels by the screen density.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = (6 * resources.displayMetrics.density).roundToInt() }
    }

    private fun toast(a: SettingsActivity, text: String) = Toast.makeText(a, text, Toast.LENGTH_SHORT).show()

    private fun showPresetList(a: SettingsActivity, onChange: () -> Unit) {
        val view = a.layoutInflater.inflate(R.layout.view_dialog_preset_list, null)
        val list = view.requireViewById<LinearLayout>(R.id.presetListContainer)
        fun fill() {
            list.removeAllViews()
            val presets = presets(a)
            if (presets.isEmpty()) list.addView(TextView(a, null, 0, R.style.ShellHint).apply { setText(R.string.glass_preset_empty) })
            presets.forEach { pr ->
                val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
                row.addView(TextView(a, null, 0, R.style.ShellGroupTitle).apply {
                    text = a.getString(R.string.glass_preset_name_fmt, pr.name, pr.classes.size)
                    setOnClickListener { showPresetParams(a, pr.id, ::fill) }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(chip(a, a.getString(R.string.glass_preset_rename)) { renamePreset(a, pr, ::fill) })
                row.addView(chip(a, a.getString(R.string.glass_preset_delete)) {
                    // Deletion rereads the stored presets before filtering, rather than using the
                    // snapshot this row was built from.
                    savePresets(a, presets(a).filter { it.id != pr.id })
                    toast(a, a.getString(R.string.glass_preset_deleted, pr.name)); fill()
                })
                list.addView(row)
            }
            list.addView(TextView(a, null, 0, R.style.ShellGroupTitle).apply {
                setText(R.string.glass_preset_add_row)
                setTextColor(a.getColor(R.color.lg_blued))
                setOnClickListener {
                    // The number comes from the list size at the last fill, so with two presets
                    // shown the new name uses 3.
                    val name = a.getString(R.string.glass_preset_default, presets.size + 1)
                    // The id is the first 8 characters of a random UUID; a new preset starts with
                    // no classes and no parameter overrides.
                    savePresets(a, presets(a) + GlassRegistry.Preset(UUID.randomUUID().toString().take(8), name, emptyList(), emptyMap()))
                    Lg.i(TAG, "preset created $name")
                    toast(a, a.getString(R.string.glass_preset_created, name)); fill()
                }
            })
        }
        fill()
        // Changes are saved as they are made, so the positive button only closes the dialog, and
        // onChange runs on dismiss.
        AlertDialog.Builder(a).setTitle(R.string.glass_preset_manage_title).setView(view)
            .setPositiveButton(R.string.glass_preset_close, null).setOnDismissListener { onChange() }.show()
    }

    private fun renamePreset(a: SettingsActivity, pr: GlassRegistry.Preset, done: () -> Unit) {
        val edit = EditText(a).apply { setText(pr.name); setSingleLine() }
        AlertDialog.Builder(a).setTitle(R.string.glass_preset_rename_title).setView(edit)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = edit.text.toString().trim()
                // A name that is blank after trimming is rejected with a toast, and nothing is
                // written.
                if (name.isEmpty()) toast(a, a.getString(R.string.glass_preset_name_empty)) else {
                    editPreset(a, pr.id) { it.copy(name = name) }
                    toast(a, a.getString(R.string.glass_preset_renamed, name)); done()
                }
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    /** 预设参数：PARAM_KEYS 每键一格，留空即不覆写。 */
    private fun showPresetParams(a: SettingsActivity, id: String, done: () -> Unit) {
        // The preset is reread by id so the dialog shows stored values; if it has been deleted,
        // nothing opens.
        val pr = presets(a).firstOrNull { it.id == id } ?: return
        val d = a.resources.displayMetrics.density
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding((20 * d).roundToInt(), 0, (20 * d).roundToInt(), 0) }
        // One signed decimal field per PARAM_KEYS entry, in key order, prefilled only for keys
        // this preset already overrides.
        val edits = GlassRegistry.PARAM_KEYS.associateWith { key ->
            EditText(a).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                pr.params[key]?.let { setText(it.toString()) }
            }
        }
        edits.forEach { (key, edit) ->
            box.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(a).apply { text = key }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(edit, LinearLayout.LayoutParams((96 * d).roundToInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
            })
        }
        AlertDialog.Builder(a).setTitle(pr.name).setMessage(R.string.glass_preset_empty_params_hint)
            .setView(ScrollView(a).apply { addView(box) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val params = edits.mapNotNull { (k, e) -> e.text.toString().trim().toFloatOrNull()?.let { k to it } }.toMap()
                // Blank or unparseable fields are dropped and the resulting map replaces the old
                // one as a whole, so clearing a field removes that override.
                editPreset(a, id) { it.copy(params = params) }
                Lg.i(TAG, "preset ${pr.id} params=${params.size}")
                done()
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    // ───── 圆角 ─────

    private fun overrides(a: SettingsActivity) = GlassRegistry.parseCornerOverrides(a.prefs()?.getString("glass_corner_overrides", null))

    /**
     * Falls back to 16 px when preferences are unavailable or the key is unset.
     */
    fun unifiedPx(a: SettingsActivity): Float = a.prefs()?.getFloat("unified_corner_px", UNIFIED_CORNER_DEF) ?: UNIFIED_CORNER_DEF

    fun bindCorner(a: SettingsActivity, page: View) {
        a.row(page, R.id.cornerConfigRow, R.string.settings_corner_config_default, R.string.settings_corner_config_desc, R.drawable.ic_row_corner, "corner_config")
        a.row(page, R.id.cornerClassAssignRow, R.string.settings_corner_class_assign, R.string.settings_corner_class_assign_desc, R.drawable.ic_row_assign, "corner_assign")
    }

    /** 统一圆角：滑杆拖动时预览，松手写入 unified_corner_px 并打开 unified_corner_enable。 */
    fun bindCornerConfig(a: SettingsActivity, page: View) {
        val value = page.requireViewById<TextView>(R.id.cornerRadiusValue)
        val preview = page.requireViewById<View>(R.id.cornerPreviewBox)
        val bg = GradientDrawable().apply { setColor(a.getColor(R.color.lg_blued)) }
        val seek = page.requireViewById<SeekBar>(R.id.seekCornerRadius)
        val r = unifiedPx(a)
        // Progress 0 stands for 8 px, so a 16 px radius puts the thumb at 8.
        seek.progress = (r - 8f).roundToInt()
        SettingsActivity.applyCornerPreview(value, a, bg, preview, r)
        seek.setOnSeekBarChangeListener(CornerConfigSeekListener(value, a, bg, preview))
    }

    /** 按类圆角：半径（dp，松手写入 px）、自适应与同步宿主开关（写关闭名单）。 */
    fun showCornerRadiusDialog(a: SettingsActivity, cls: String) {
        val d = a.resources.displayMetrics.density
        // The stored override is in px and is shown in whole dp: at density 2.75 a 44 px override
        // shows 16 dp. A missing or negative value starts the slider at 0.
        val dp = Ref.IntRef().apply { element = ((overrides(a)[cls] ?: 0f).coerceAtLeast(0f) / d).roundToInt() }
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding((20 * d).roundToInt(), (8 * d).roundToInt(), (20 * d).roundToInt(), 0) }
        val value = TextView(a, null, 0, R.style.ShellGroupInfo).apply { text = SettingsActivity.cornerDpText(a, dp.element) }
        box.addView(value)
        box.addView(SeekBar(a).apply {
            // The slider covers 0 to 48 dp.
            max = CORNER_DP_MAX
            progress = dp.element
            setOnSeekBarChangeListener(CornerRadiusSeekListener(dp, value, a, cls, d))
        })
        classListSwitch(a, box, cls, R.string.corner_adaptive_switch, R.string.corner_adaptive_desc, "glass_corner_adaptive_off")
        classListSwitch(a, box, cls, R.string.corner_sync_external_switch, R.string.corner_sync_external_desc, "glass_corner_sync_external_off")
        // Reset applies corner position 0, the same as picking the default row entry; on dismiss
        // the caList tag Runnable runs if that page is present, so the row reflects the change.
        AlertDialog.Builder(a).setTitle(GlassRegistry.classLabel(cls)).setView(box)
            .setNeutralButton(R.string.corner_reset) { _, _ -> a.applyClassAssignment(SettingsActivity.AssignMode.CORNER, cls, 0) }
            .setPositiveButton(R.string.glass_preset_close, null)
            .setOnDismissListener { (a.findViewById<View>(R.id.caList)?.tag as? Runnable)?.run() }
            .show()
    }

    /** 开关打开即把 [cls] 移出名单 [key]，关闭即加入。 */
    private fun classListSwitch(a: SettingsActivity, box: LinearLayout, cls: String, title: Int, desc: Int, key: String) {
        // The list is reread on every call, so each toggle starts from the stored list and not
        // from a copy taken when the dialog opened.
        fun off() = GlassRegistry.parseClassList(a.prefs()?.getString(key, null))
        box.addView(LgSwitch(a).apply {
            setText(title)
            // The switch is on when the class is absent from the off list.
            isChecked = cls !in off()
            setOnCheckedChangeListener { _, on -> a.writePrefString(key, GlassRegistry.encodeClassList(if (on) off() - cls else off() + cls)) }
        })
        box.addView(TextView(a, null, 0, R.style.ShellHint).apply { setText(desc) })
    }
}
