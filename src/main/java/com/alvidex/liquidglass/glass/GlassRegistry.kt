/*
 * Keeps a process-wide registry that maps integer element ids to the class of the object bound to
 * them. It also turns JSON stored in SharedPreferences into per-class preset parameters and corner
 * settings. bind and registerClass feed class names through touch into an in-memory seen map. Once
 * attach has supplied a preferences provider, maybeFlush merges that map into the stored
 * glass_classes list at most once a minute. Lookups such as overridesFor, cornerOverrideFor and
 * cornerPolicyFor resolve an id to its bound card class or exact class name, and read from
 * snapshots rebuilt from preferences at most every 500 ms. The parse and encode functions hold no
 * state and return empty results on malformed JSON.
 */
package com.alvidex.liquidglass.glass

import android.content.SharedPreferences
import android.os.SystemClock
import com.alvidex.liquidglass.config.ConfigStore
import com.alvidex.liquidglass.config.DefaultHooksJson
import com.alvidex.liquidglass.hook.spec.CornerSpec
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.ui.ClassAssignPages
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/**
 * 持久化/纯数据 —— glass_presets + glass_classes 的模型与编解码，按元素 id 查询预设覆写与圆角策略。
 *
 * ### 自学习
 * - 内存中的 seen 记录类名 → 最近一次 touch 时刻（同名 60s 内只记一次）。
 * - flush 节流：最多每 60s 合并写入一次 glass_classes；超过 24h 未见且不在预设 / 静态注册中的类被剪枝。
 *
 * ### presets 覆写点
 * - `glass_presets`：id + name + classes[] + params{}。
 * - [overridesFor]：elementId → 绑定的 cardClass / fqcn → 命中预设的 params；快照 500ms TTL 缓存。
 */
object GlassRegistry {

    /**
     * Tag shared by every log line written from this registry.
     */
    private const val TAG = "GlassPreset"
    /**
     * Minimum gap between two write attempts in maybeFlush, compared against the wall-clock time
     * passed in from touch.
     */
    private const val FLUSH_MIN_INTERVAL_MS = 60_000L
    /**
     * A repeated touch of the same name within this window is ignored, so a class seen every frame
     * costs one map read.
     */
    private const val TOUCH_INTERVAL_MS = 60_000L
    /**
     * 24 * 60 * 60 is the Int 86,400; multiplying by 1000L widens it to the Long 86,400,000 ms.
     */
    private const val CLASS_KEEP_MS = 24 * 60 * 60 * 1000L

    // ─────────────────────────────────────────────
    // persisted types
    // ─────────────────────────────────────────────

    data class Preset(
        val id: String,
        val name: String,
        val classes: List<String>,
        val params: Map<String, Float>
    )

    /**
     * lastSeenMs holds a System.currentTimeMillis value from touch, so stamps saved before a reboot
     * still compare with the new boot's.
     */
    data class DetectedClass(
        val cls: String,
        val lastSeenMs: Long
    )

    // 预设参数键白名单：parsePresets 只读取这些键
    val PARAM_KEYS = listOf(
        "blur_radius", "refraction_amount",
        "dispersion", "depth", "highlight", "inner_glow", "vibrancy", "parallax_x", "parallax_y",
        "highlight_falloff", "highlight_width", "highlight_floor", "highlight_inner_att", "light_angle",
        "refraction_height_ratio", "refraction_height_px", "mask_glass_dim", "edge_stroke", "edge_stroke_width"
    )

    // 精确类名 → 展示标签
    private val CLASS_LABELS: Map<String, String> = mapOf(
        "com.oplus.posteffect.BlurDrawable" to "通用模糊背景（多卡共用）",
        "com.oplus.posteffect.drawable.BaseDrawable" to "桌面玻璃基类",
        "com.oplus.posteffect.drawable.MetaBallBlurDrawable" to "通知灯泡圆球",
        "com.oplus.posteffect.drawable.ContinuousBlurDrawable" to "连续模糊层",
        "com.oplusos.systemui.common.blurability.drawable.MaskDrawable" to "侧滑操作菜单",
        "com.oplusos.systemui.common.blurability.drawable.AutoBlurDrawable" to "磁贴模糊背景",
        "com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable" to "快捷开关磁贴",
        "com.oplus.systemui.qs.base.widget.LightStyleStrokeDrawable" to "描边磁贴",
        "com.oplus.systemui.statusbar.notification.row.NotificationBackgroundViewExtImp" to "通知卡片",
        "com.oplus.systemui.statusbar.notification.customcard.OplusCustomRow" to "自定义通知卡行",
        "com.oplus.systemui.notification.lockscreen.capsule.CapsuleBackgroundHelper" to "锁屏胶囊背景",
        "com.oplus.systemui.notification.lockscreen.capsule.CapsuleEarView" to "锁屏胶囊耳朵",
        "com.oplus.systemui.media.controls.ui.OplusMediaCarouselView" to "媒体控制横幅",
        "com.android.launcher3.folder.OplusPreviewBackground" to "文件夹背景",
        "com.android.launcher3.folder.FolderRoundImageView" to "文件夹图标",
        "com.android.launcher3.OplusHotseat" to "Dock 底栏",
        "com.android.launcher.pageindicators.OplusPageIndicator" to "问小布搜索栏入口",
        "com.android.launcher3.card.CardBackgroundBlurManager" to "桌面卡片 / 小组件背景",
        "com.oplus.systemui.volume.OplusVolumeSeekBar" to "音量条",
        "com.oplus.systemui.qs.base.seek.OplusQsVerticalSeekBar" to "控制中心亮度音量滑杆",
        "com.oplus.systemui.qs.widget.OplusToggleSeekBar" to "横向亮度滑条",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.SquareDeviceCardView" to "设备中心卡片（方形）",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.RectangleDeviceCardView" to "设备中心卡片（长条）",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.SquareEntranceCardView" to "设备空间入口卡",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.RectangleEntranceCardView" to "设备空间入口卡（横版）",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.NoDeviceEntranceCardView" to "设备空间入口卡（无设备版）",
        "com.oplus.systemui.qs.detail.OplusQSDetail" to "快捷开关展开卡",
        "com.oplus.systemui.qs.media.OplusQsMediaDetailPanelDialog" to "媒体展开大卡底板",
        "com.oplus.gallery.photo_page.widget.materialblur.blur.BlendPhotoBlurView" to "相册照片页背景",
        "com.oplus.gallery.basebiz.widget.BackgroundBlurView" to "相册通用背景模糊层",
        "com.android.internal.graphics.drawable.BackgroundBlurDrawable" to "窗口背景模糊层",
        "com.oplus.smartsidebar.panelview.edgepanel.mainpanel.UserPanelView" to "智能侧边栏面板",
        "com.coui.appcompat.seekbar.COUIVerticalSeekBar" to "垂直滑条基类",
        "com.coui.appcompat.seekbar.COUISeekBar" to "横向滑条基类",
        "com.coui.appcompat.poplist.COUIPopupListWindow" to "通知长按菜单",
        "com.android.launcher.views.PressFeedbackButton" to "最近任务清除按钮",
        "com.android.launcher3.popup.PopupBlurView" to "长按菜单底衬"
    )

    // 精确类名 → 位置文案键
    private val CLASS_LOCATION_KEYS: Map<String, String> = mapOf(
        "com.oplus.posteffect.BlurDrawable" to "loc_blur_drawable",
        "com.oplus.posteffect.drawable.BaseDrawable" to "loc_base_drawable",
        "com.oplus.posteffect.drawable.MetaBallBlurDrawable" to "loc_metaball",
        "com.oplus.posteffect.drawable.ContinuousBlurDrawable" to "loc_continuous",
        "com.oplusos.systemui.common.blurability.drawable.MaskDrawable" to "loc_mask_drawable",
        "com.oplusos.systemui.common.blurability.drawable.AutoBlurDrawable" to "loc_auto_blur",
        "com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable" to "loc_mix_color_tile",
        "com.oplus.systemui.qs.base.widget.LightStyleStrokeDrawable" to "loc_light_stroke",
        "com.oplus.systemui.statusbar.notification.row.NotificationBackgroundViewExtImp" to "loc_notif_card",
        "com.oplus.systemui.statusbar.notification.customcard.OplusCustomRow" to "loc_custom_row",
        "com.oplus.systemui.notification.lockscreen.capsule.CapsuleBackgroundHelper" to "loc_capsule_bg",
        "com.oplus.systemui.notification.lockscreen.capsule.CapsuleEarView" to "loc_capsule_ear",
        "com.oplus.systemui.media.controls.ui.OplusMediaCarouselView" to "loc_media_carousel",
        "com.android.launcher3.folder.OplusPreviewBackground" to "loc_folder_bg",
        "com.android.launcher3.folder.FolderRoundImageView" to "loc_folder_icon",
        "com.android.launcher3.OplusHotseat" to "loc_hotseat",
        "com.android.launcher.pageindicators.OplusPageIndicator" to "loc_page_indicator",
        "com.android.launcher3.card.CardBackgroundBlurManager" to "loc_launcher_card",
        "com.oplus.systemui.volume.OplusVolumeSeekBar" to "loc_volume_seekbar",
        "com.oplus.systemui.qs.base.seek.OplusQsVerticalSeekBar" to "loc_qs_brightness",
        "com.oplus.systemui.qs.widget.OplusToggleSeekBar" to "loc_toggle_seekbar",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.SquareDeviceCardView" to "loc_device_card_square",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.RectangleDeviceCardView" to "loc_device_card_rect",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.SquareEntranceCardView" to "loc_device_entrance",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.RectangleEntranceCardView" to "loc_device_entrance_rect",
        "com.oplus.deviceplugin.sdk.ui.view.separatecardview.NoDeviceEntranceCardView" to "loc_device_entrance_nodevice",
        "com.oplus.systemui.qs.detail.OplusQSDetail" to "loc_qs_detail",
        "com.oplus.systemui.qs.media.OplusQsMediaDetailPanelDialog" to "loc_qs_media_detail",
        "com.oplus.gallery.photo_page.widget.materialblur.blur.BlendPhotoBlurView" to "loc_gallery_photo_bg",
        "com.oplus.gallery.basebiz.widget.BackgroundBlurView" to "loc_gallery_bg_view",
        "com.android.internal.graphics.drawable.BackgroundBlurDrawable" to "loc_window_blur",
        "com.oplus.smartsidebar.panelview.edgepanel.mainpanel.UserPanelView" to "loc_smart_sidebar",
        "com.coui.appcompat.seekbar.COUIVerticalSeekBar" to "loc_vertical_seekbar",
        "com.coui.appcompat.seekbar.COUISeekBar" to "loc_horizontal_seekbar",
        "com.coui.appcompat.poplist.COUIPopupListWindow" to "loc_notification_popup_menu",
        "com.android.launcher.views.PressFeedbackButton" to "loc_clear_all_button",
        "com.android.launcher3.popup.PopupBlurView" to "loc_popup_menu_backdrop"
    )

    // ─────────────────────────────────────────────
    // 纯编解码
    // ─────────────────────────────────────────────

    /** `glass_presets` JSON → Preset 列表；坏输入返回空列表，缺 id 的条目跳过，name 缺省用 id。 */
    fun parsePresets(json: String?): List<Preset> {
        // Null or "" returns the empty list without logging, unlike malformed text.
        if (json.isNullOrEmpty()) return emptyList()
        // Any org.json exception, such as a top-level value that is not an array, drops the whole
        // list rather than one entry.
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<Preset>(arr.length())
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped silently.
                val o: JSONObject = arr.optJSONObject(i) ?: continue
                // A missing id reads as "" and the entry is skipped, so every returned Preset has
                // a non-empty id.
                val id: String = o.optString("id"); if (id.isEmpty()) continue
                val name: String = o.optString("name").ifEmpty { id }
                val arrCls: JSONArray? = o.optJSONArray("classes")
                val classes = ArrayList<String>()
                // Empty class names are dropped; duplicates are kept in order.
                if (arrCls != null) for (j in 0 until arrCls.length()) {
                    val s: String = arrCls.optString(j); if (s.isNotEmpty()) classes.add(s)
                }
                val params = HashMap<String, Float>()
                val p = o.optJSONObject("params")
                // Iterates the whitelist rather than the object, so unknown keys in params never
                // reach the Preset.
                if (p != null) for (k in PARAM_KEYS) {
                    if (p.has(k)) {
                        // Values that cannot be read as a number come back as NaN and are skipped;
                        // a huge value such as 1e40 narrows to Float infinity, which is not NaN
                        // and is kept.
                        val f: Float = p.optDouble(k, Double.NaN).toFloat()
                        if (!f.isNaN()) params[k] = f
                    }
                }
                out.add(Preset(id, name, classes, params))
            }
            out
        } catch (t: Throwable) {
            // Logs once and returns an empty list, so callers see the same result as for absent
            // preferences.
            Lg.w(TAG, "parse glass_presets failed", t); emptyList()
        }
    }

    /** Preset 列表 → JSON；key 顺序 id/name/classes/params。 */
    fun encodePresets(list: List<Preset>): String = JSONArray().apply {
        // Preset order is preserved; key order inside params follows the map's own iteration
        // order.
        list.forEach { p ->
            put(JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("classes", JSONArray().also { a -> p.classes.forEach { a.put(it) } })
                // Floats are widened to double for JSONObject, so 0.1f is written as
                // 0.10000000149011612.
                put("params", JSONObject().apply { p.params.forEach { (k, v) -> put(k, v.toDouble()) } })
            })
        }
    }.toString()

    /** `glass_classes` JSON → DetectedClass 列表；坏输入返回空。 */
    fun parseClasses(json: String?): List<DetectedClass> {
        // Null or "" returns empty without logging.
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<DetectedClass>(arr.length())
            for (i in 0 until arr.length()) {
                val o: JSONObject = arr.optJSONObject(i) ?: continue
                val cls: String = o.optString("cls"); if (cls.isEmpty()) continue
                // A missing lastSeenMs becomes 0, which is older than any prune threshold, so
                // maybeFlush drops it unless a preset or static registration protects it.
                out.add(DetectedClass(cls, o.optLong("lastSeenMs", 0L)))
            }
            out
        } catch (t: Throwable) {
            Lg.w(TAG, "parse glass_classes failed", t); emptyList()
        }
    }

    /** DetectedClass 列表 → JSON；按 cls 字典序稳定输出（同样数据幂等）。 */
    fun encodeClasses(list: Collection<DetectedClass>): String =
        JSONArray().apply {
            // Sorting makes the text depend only on the contents, which lets maybeFlush skip the
            // write when the string equals the stored one.
            list.sortedBy { it.cls }.forEach { d ->
                put(JSONObject().apply {
                    put("cls", d.cls)
                    put("lastSeenMs", d.lastSeenMs)
                })
            }
        }.toString()

    // ─────────────────────────────────────────────
    // 圆角覆写与类名列表编解码（lenient）
    // ─────────────────────────────────────────────

    /** `glass_corner_overrides` JSON `{"cls":dp,…}` → Map；坏输入/缺值条目跳过。 */
    fun parseCornerOverrides(json: String?): Map<String, Float> {
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            // Keys are class names and values are corner sizes in dp.
            val o: JSONObject = JSONObject(json); val out = HashMap<String, Float>(o.length())
            val it = o.keys()
            while (it.hasNext()) {
                // Values that cannot be read as numbers are skipped; -1 (CORNER_UNIFIED) is kept
                // here and replaced later in snapshotCornerOverrides.
                val k: String = it.next(); val f: Float = o.optDouble(k, Double.NaN).toFloat()
                if (!f.isNaN()) out[k] = f
            }; out
        } catch (t: Throwable) { Lg.w(TAG, "parse glass_corner_overrides failed", t); emptyMap() }
    }

    /** Map → `{"cls":dp,…}`，key 字典序稳定。 */
    fun encodeCornerOverrides(map: Map<String, Float>): String =
        JSONObject().apply { map.keys.sorted().forEach { put(it, map.getValue(it).toDouble()) } }.toString()

    /** JSON 字符串数组（`glass_corner_adaptive_off` / `glass_corner_sync_external_off`）→ Set；坏输入空集。 */
    fun parseClassList(json: String?): Set<String> {
        if (json.isNullOrEmpty()) return emptySet()
        return try {
            val arr = JSONArray(json); val out = HashSet<String>(arr.length())
            // Empty strings are dropped and duplicates collapse into one set entry.
            for (i in 0 until arr.length()) { val s: String = arr.optString(i); if (s.isNotEmpty()) out.add(s) }
            out
        } catch (t: Throwable) { Lg.w(TAG, "parse class list failed", t); emptySet() }
    }

    /** Set → JSON 字符串数组（字典序稳定）。 */
    fun encodeClassList(set: Set<String>): String =
        JSONArray().apply { set.sorted().forEach { put(it) } }.toString()

    // ─────────────────────────────────────────────
    // 自学习 + bind
    // ─────────────────────────────────────────────

    // elementId → 绑定对象的类、精确 fqcn 与卡片归因（可为 null）
    private val bound = ConcurrentHashMap<Int, Bound>()
    // seen: 内存中的类名 → 最近一次 touch 时刻，定期 flush 到 glass_classes
    private val seen = ConcurrentHashMap<String, Long>()
    // 静态注册的精确类名——永不做时效剪枝
    private val staticNames = CopyOnWriteArraySet<String>()
    // 最近一次尝试写盘的时刻（节流）
    @Volatile
    private var lastFlushAttemptMs: Long = 0L
    // 是否有尚未写盘的变化（避免空 touch 反复写盘）
    @Volatile
    private var dirty: Boolean = false
    // 注入的 prefs provider；尚未注入时只在内存累积。
    @Volatile
    private var prefsProvider: (() -> SharedPreferences)? = null

    /**
     * 注入 prefs 来源。
     * 之后 [maybeFlush] 才会真正把 seen 写入 glass_classes。
     */
    fun attach(provider: () -> SharedPreferences) {
        // Only stores the provider; it is invoked through prefsOrNull on every flush and snapshot
        // refresh, and a later call replaces it.
        prefsProvider = provider
    }

    /**
     * 绑定 id 与 target 的精确类名及可选的卡片类名，并记录到 seen。
     */
    fun bind(id: Int, target: Any, cardClass: String? = null) {
        // The runtime class is used, so a subclass instance is recorded under the subclass name.
        val cls = target.javaClass
        // 已绑定同类：只刷时效记录（touch 内部已经做节流）
        val existing = bound[id]
        // Same id and same runtime class keeps the existing entry and its stored name.
        if (existing != null && existing.clazz == cls) {
            // A null cardClass never clears one recorded earlier; binding with "A" and then null
            // keeps "A".
            if (cardClass != null && cardClass != existing.cardClass) {
                // cardClass 变化 → 重绑定
                bound[id] = Bound(cls, existing.name, cardClass)
            }
            cardClass?.let { touch(it) }
            touch(existing.name)
            return
        }
        // 达到上限时先移除无卡片归因（cardClass=null）的绑定；全部都有卡片归因时清空
        if (bound.size >= BIND_MAP_MAX) {
            // At 1024 entries, bindings without a card class are removed, or every binding if all
            // have one. Removed ids return null from lookups until they are bound again.
            val staleKeys = ArrayList<Int>()
            bound.forEach { (k, v) -> if (v.cardClass == null) staleKeys.add(k) }
            if (staleKeys.isEmpty()) bound.clear() else staleKeys.forEach { bound.remove(it) }
        }
        // Class.getName gives the binary name, so nested classes appear as Outer$Inner.
        val fqcn = cls.name
        // Replaces any earlier binding for this id, including one with a different class.
        bound[id] = Bound(cls, fqcn, cardClass)
        // Both names are touched so that each can appear in glass_classes.
        touch(fqcn)
        cardClass?.let { touch(it) }
    }

    /** 静态注册一个精确类名 → 入 seen + staticNames（不做时效剪枝）。 */
    fun registerClass(name: String) {
        // Empty names are ignored so they never reach seen or staticNames.
        if (name.isEmpty()) return
        // Names in staticNames survive the age pruning in maybeFlush regardless of their stamp.
        staticNames.add(name)
        touch(name)
    }

    /** id → 该元素精确 fqcn；未绑定返回 null. */
    fun classOf(elementId: Int): String? = bound[elementId]?.name

    /** id → 该元素关联的卡片级类名（可为 null）. */
    fun cardClassOf(elementId: Int): String? = bound[elementId]?.cardClass

    /**
     * 某 id 当前的预设命中状态：命中键、卡片类名与预设快照中的类数量。
     */
    data class StatusRow(
        val status: String,          // "HIT_CLASS" / "HIT_CARD" / "FALLBACK"
        val hitKey: String?,         // 实际命中的键（cardClass 或 fqcn）或 null
        val cardClass: String?,
        val presetCount: Int
    )
    fun statusOf(elementId: Int): StatusRow? {
        /**
         * An unbound id yields null rather than a FALLBACK row.
         */
        val b = bound[elementId] ?: return null
        val snap = snapshotOverrides()
        // 优先匹配卡片级（与 overridesFor 的命中顺序相同）
        val hitKey = when {
            b.cardClass != null && snap.containsKey(b.cardClass) -> b.cardClass
            snap.containsKey(b.name) -> b.name
            else -> null
        }
        val status = when {
            hitKey == null -> "FALLBACK"
            // When cardClass equals the exact name and it hits, the row reports HIT_CARD because
            // that branch is checked first.
            hitKey == b.cardClass -> "HIT_CARD"
            else -> "HIT_CLASS"
        }
        /**
         * presetCount is the number of distinct class keys in the snapshot, not the number of
         * presets.
         */
        return StatusRow(status, hitKey, b.cardClass, snap.size)
    }

    /** 某 id 绑定类的继承链（本类逐层向上，最多 12 层）。 */
    fun classChainOf(elementId: Int): List<String> {
        val b = bound[elementId] ?: return emptyList()
        val out = ArrayList<String>(8)
        var current: Class<*>? = b.clazz
        var depth = 0
        // Stops at 12 names or after Object, whose superclass is null; a class with two ancestors
        // above Object yields 4 names.
        while (current != null && depth < 12) {
            out.add(current.name)
            current = current.superclass
            depth += 1
        }
        return out
    }

    /**
     * 诊断用：返回某 id 的查表结果一行 id→name→card→hit。
     */
    fun lookupLineOf(elementId: Int): String {
        // Resolves the hit in the same card-then-name order as statusOf.
        val b = bound[elementId] ?: return "id=$elementId UNBOUND"
        val snap = snapshotOverrides()
        val hit = when {
            b.cardClass != null && snap.containsKey(b.cardClass) -> b.cardClass
            snap.containsKey(b.name) -> b.name
            else -> null
        }
        // substringAfterLast('.') returns the whole string when there is no dot.
        val shortName = b.name.substringAfterLast('.')
        val shortCard = b.cardClass?.substringAfterLast('.')
        return "id=$elementId name=$shortName card=$shortCard hit=$hit presets=${snap.size}"
    }

    /** 精确类名 → 展示名：有标签时为「标签（短名）」，否则返回短名. */
    fun classLabel(cls: String): String {
        // An unlisted "a.b.Foo" yields "Foo"; a listed class yields its label followed by the
        // short name in full-width parentheses.
        val short = cls.substringAfterLast('.')
        return CLASS_LABELS[cls]?.let { "$it（$short）" } ?: short
    }

    /** 精确类名 → 位置文案键（如 "loc_qs_brightness"）；未登记返回 null. */
    fun classLocationKey(cls: String): String? = CLASS_LOCATION_KEYS[cls]

    /**
     * 记录一次类名出现 → 落 seen 时效；同名 60s 内只记一次，首次出现时记日志，并尝试 flush。
     */
    fun touch(name: String) {
        try {
            // Wall-clock time, matching the stored stamps that maybeFlush compares against the
            // prune threshold.
            val now = System.currentTimeMillis()
            val last = seen[name]
            // Touched at 0 and again at 59,999 ms returns early; at 60,000 ms the stamp is
            // refreshed.
            if (last != null && now - last < TOUCH_INTERVAL_MS) return
            seen[name] = now
            // Logged only when the name is absent from seen, that is the first time in this
            // process or after pruning removed it.
            if (last == null) Lg.i(TAG, "detected glass class $name")
            // dirty is set before the flush attempt so that maybeFlush sees the change.
            dirty = true
            // The flush runs synchronously on the calling thread; this is the only place a flush
            // is triggered.
            maybeFlush(now)
        } catch (t: Throwable) {
            Lg.w(TAG, "record glass class failed", t)
        }
    }

    /** 刷出 seen → glass_classes。节流 + 未脏不写盘，merge 磁盘旧条目避免覆盖。 */
    private fun maybeFlush(now: Long) {
        // Nothing new since the last successful write means no disk work.
        if (!dirty) return
        // The attempt time is stamped before the preferences are opened, so a missing provider or
        // a failed write also waits 60 s. dirty stays true, so a touch after that window retries.
        if (now - lastFlushAttemptMs < FLUSH_MIN_INTERVAL_MS) return
        lastFlushAttemptMs = now
        // Without a provider, seen keeps accumulating in memory only.
        val p = prefsOrNull() ?: return
        try {
            val presetClasses = HashSet<String>()
            // Every class named by any preset is protected from pruning.
            parsePresets(p.getString("glass_presets", null)).forEach { presetClasses.addAll(it.classes) }
            // 读磁盘现存条目 → merge 内存 seen（同类取大 lastSeenMs）
            val old = p.getString("glass_classes", null)
            val diskMap = HashMap<String, Long>()
            parseClasses(old).forEach { d -> diskMap[d.cls] = d.lastSeenMs }
            // Merges by keeping the larger stamp; disk 1,000 and memory 5,000 gives 5,000, so
            // another process's newer stamps are not lost.
            for ((k, v) in seen) diskMap[k] = maxOf(diskMap[k] ?: 0L, v)
            // 时效剪枝：超过 CLASS_KEEP_MS 未见且不在 presets / staticNames 中的类丢弃
            val pruneThreshold = now - CLASS_KEEP_MS
            // With now = 100,000,000, the threshold is 13,600,000, and a stamp of 10,000,000 is
            // dropped unless protected.
            val out = ArrayList<DetectedClass>(diskMap.size)
            val keptClasses = HashSet<String>()
            for ((cls, stamp) in diskMap) {
                // An entry is kept if it is recent, listed in a preset, or statically registered.
                val keep = stamp >= pruneThreshold || cls in presetClasses || cls in staticNames
                if (keep) {
                    out.add(DetectedClass(cls, stamp))
                    keptClasses.add(cls)
                }
            }
            // seen（内存）只保留写盘后仍保留的类
            seen.keys.retainAll(keptClasses)
            // The sorted encoding lets the comparison below detect an unchanged list.
            val json = encodeClasses(out)
            // 内容未变不写（省 prefs apply cost），只在变化时写
            if (json != old) {
                // apply writes asynchronously, so the new list may reach disk after this method
                // returns.
                p.edit().putString("glass_classes", json).apply()
            }
            // dirty is cleared only after success; an exception leaves it set for the next
            // attempt.
            dirty = false
        } catch (t: Throwable) {
            Lg.w(TAG, "flush glass_classes failed", t)
        }
    }

    /**
     * Provider exceptions become null, so every caller handles them the same way as a provider
     * that was never attached.
     */
    private fun prefsOrNull(): SharedPreferences? = try {
        prefsProvider?.invoke()
    } catch (t: Throwable) {
        Lg.w(TAG, "glass prefs open failed", t); null
    }

    // ─────────────────────────────────────────────
    // presets 覆写点
    // ─────────────────────────────────────────────

    private class Bound(val clazz: Class<*>, val name: String, val cardClass: String?)

    // class → params 快照，500ms TTL 缓存，避免热路径上每次都读 prefs 并解析 JSON
    @Volatile private var presetCache: Map<String, Map<String, Float>> = emptyMap()
    /**
     * Uptime-based stamp starting at 0, so the first lookup rebuilds the snapshot once uptime is
     * past 500 ms.
     */
    @Volatile private var presetCacheAtMs: Long = 0L
    /**
     * Last empty-params log time per preset id, used by auditPresetEmptyParams.
     */
    private val presetEmptyAuditAtMs = ConcurrentHashMap<String, Long>()
    /**
     * Last lookup log time per element id, used by overridesFor.
     */
    private val lookupAudit = ConcurrentHashMap<Int, Long>()
    /**
     * Ids already logged as unbound; each id is logged at most once.
     */
    private val unboundAudit: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * The same 500 ms TTL also governs the corner override and corner switch snapshots.
     */
    private const val PRESET_TTL_MS = 500L
    // 每个 id 的审计日志至少间隔 1s
    private const val AUDIT_PER_ID_INTERVAL_MS = 1000L
    /**
     * Size at which bind evicts entries from the bound map.
     */
    private const val BIND_MAP_MAX = 1024

    /** 预设解析为 class → params 快照，缓存 500ms；prefs 不可用或读取失败时返回上次快照。 */
    private fun snapshotOverrides(): Map<String, Map<String, Float>> {
        // uptimeMillis is monotonic, so changes to the wall clock do not affect the TTL.
        val now = SystemClock.uptimeMillis()
        if (now - presetCacheAtMs < PRESET_TTL_MS) return presetCache
        // The stamp is set before reading, so a failed read is not retried until the TTL expires,
        // and callers in that window get the old map.
        presetCacheAtMs = now
        // Without preferences, the previous snapshot keeps being served.
        val p = prefsOrNull() ?: return presetCache
        try {
            val presets = parsePresets(p.getString("glass_presets", null))
            val map = HashMap<String, Map<String, Float>>()
            for (pr in presets) {
                // params 为空但 classes 非空：记审计日志，仍按空 params 映射
                if (pr.params.isEmpty() && pr.classes.isNotEmpty()) auditPresetEmptyParams(pr)
                // A later preset wins for a shared class; if X is in presets A and then B, X maps
                // to B's params.
                for (cls in pr.classes) map[cls] = pr.params
            }
            // The map reference is swapped in one volatile write, so readers see either the old or
            // the new map and never a partial one.
            presetCache = map
        } catch (t: Throwable) {
            Lg.w(TAG, "read glass_presets failed", t)
        }
        return presetCache
    }

    /**
     * 空 params 预设的审计日志：每个 preset id 至少间隔 1s 记一次；记录表超过 64 条时清空。
     */
    private fun auditPresetEmptyParams(p: Preset) {
        val now = SystemClock.uptimeMillis()
        val last = presetEmptyAuditAtMs[p.id] ?: 0L
        if (now - last < AUDIT_PER_ID_INTERVAL_MS) return
        // Once the table holds more than 64 ids it is cleared, which bounds its size at the cost
        // of possibly repeating logs.
        if (presetEmptyAuditAtMs.size > 64) presetEmptyAuditAtMs.clear()
        presetEmptyAuditAtMs[p.id] = now
        // Only the first 8 class short names are logged.
        Lg.i(TAG, "preset-drop-kept-empty: id=${p.id} classes=${p.classes.take(8).joinToString { it.substringAfterLast('.') }}")
    }

    /**
     * per-element 预设参数查询（热路径）：cardClass 优先，其次精确 fqcn；未绑定或无预设返回 null。
     */
    fun overridesFor(elementId: Int): Map<String, Float>? {
        // id 为 0 视为无效
        if (elementId == 0) return null
        val b = bound[elementId]
        if (b == null) {
            // The size check precedes add, so at size 128 one more id is accepted and up to 129
            // ids are logged in total.
            if (unboundAudit.size <= 128 && unboundAudit.add(elementId)) {
                Lg.i(TAG, "preset-lookup: id=$elementId UNBOUND")
            }
            return null
        }
        // 预设快照（500ms TTL）
        val snap = snapshotOverrides()
        // 每个 id 的查询日志至少间隔 1s
        val now = SystemClock.uptimeMillis()
        // A missing entry counts as 0, so the first lookup for an id is always logged.
        if (now - (lookupAudit[elementId] ?: 0L) >= AUDIT_PER_ID_INTERVAL_MS) {
            // More than 512 tracked ids clears the table before recording the new time.
            if (lookupAudit.size > 512) lookupAudit.clear()
            lookupAudit[elementId] = now
            // Same card-then-name resolution as statusOf, recomputed here only for the log line.
            val hit = when {
                b.cardClass != null && snap.containsKey(b.cardClass) -> b.cardClass
                snap.containsKey(b.name) -> b.name
                else -> null
            }
            val shortName = b.name.substringAfterLast('.')
            val shortCard = b.cardClass?.substringAfterLast('.')
            Lg.i(TAG, "preset-lookup: id=$elementId name=$shortName card=$shortCard hit=$hit presets=${snap.size}")
        }
        // An empty snapshot returns null even for bound ids. Otherwise the card class key is tried
        // first, then the exact name; a missing card entry falls back to the name.
        if (snap.isEmpty()) return null
        // 順序: cardClass → fqcn.
        return snap[b.cardClass ?: b.name] ?: snap[b.name]
    }

    // ─────────────────────────────────────────────
    // glass_corner_overrides
    // ─────────────────────────────────────────────

    /** glass_corner_overrides 中「跟随统一圆角」的值：快照时换成当时的 unified_corner_px。 */
    const val CORNER_UNIFIED = -1f

    /** 圆角覆写快照，500ms TTL。 */
    @Volatile private var cornerCache: Map<String, Float> = emptyMap()

    /**
     * Uptime stamp of the last corner snapshot refresh; the TTL is PRESET_TTL_MS.
     */
    @Volatile private var cornerCacheAtMs: Long = 0L

    /**
     * per-element 圆角覆写查询 — 顺序: cardClass → fqcn；无覆写返回 null.
     */
    fun cornerOverrideFor(elementId: Int): Float? {
        if (elementId == 0) return null
        // Unbound ids have no class to look up, so they get no override.
        val b = bound[elementId] ?: return null
        val snap = snapshotCornerOverrides()
        // With no overrides stored, the result is null; otherwise the card class key is tried
        // before the exact name.
        if (snap.isEmpty()) return null
        // lookup 优先级对齐 overridesFor: cardClass → fqcn.
        return snap[b.cardClass ?: b.name] ?: snap[b.name]
    }

    private fun snapshotCornerOverrides(): Map<String, Float> {
        val now = SystemClock.uptimeMillis()
        // Same TTL and stamping order as snapshotOverrides, so a failed read is not retried until
        // the TTL expires.
        if (now - cornerCacheAtMs < PRESET_TTL_MS) return cornerCache
        cornerCacheAtMs = now
        val p = prefsOrNull() ?: return cornerCache
        try {
            val json = p.getString("glass_corner_overrides", null)
            // Reading through p.all accepts a stored Int or Float; a missing key or a non-number
            // falls back to ClassAssignPages.UNIFIED_CORNER_DEF.
            val unified = (p.all["unified_corner_px"] as? Number)?.toFloat() ?: ClassAssignPages.UNIFIED_CORNER_DEF
            // Exact comparison with -1f: an override of -1 with unified 24 becomes 24, while -1.5
            // stays -1.5.
            cornerCache = parseCornerOverrides(json).mapValues { (_, v) -> if (v == CORNER_UNIFIED) unified else v }
        } catch (t: Throwable) {
            Lg.w(TAG, "read glass_corner_overrides failed", t)
        }
        return cornerCache
    }

    // ─────────────────────────────────────────────
    // 圆角策略
    // ─────────────────────────────────────────────

    /** 圆角开关快照（500ms TTL）：自适应关闭 / 外部同步关闭的类名集合。 */
    @Volatile private var cornerSwitchCacheAtMs: Long = 0L
    /**
     * Class names whose adaptive clamping is switched off, refreshed by snapshotCornerSwitches.
     */
    @Volatile private var cornerAdaptiveOff: Set<String> = emptySet()
    /**
     * Class names whose external sync is switched off, refreshed by snapshotCornerSwitches.
     */
    @Volatile private var cornerSyncOff: Set<String> = emptySet()

    /**
     * adaptiveOn and syncOn combine the spec flags with the per-class off lists; the other fields
     * are copied from the chosen CornerSpec.
     */
    data class CornerPolicy(
        val adaptiveOn: Boolean,
        val syncOn: Boolean,
        val mode: String,
        val shapeClamp: String,
        val valueDp: Float,
        val logKey: String,
    )

    /**
     * 按 id 绑定的类决定圆角策略；未绑定时返回开关全开的默认策略。
     */
    fun cornerPolicyFor(elementId: Int): CornerPolicy {
        // An id of 0 is handled like an unbound id.
        val b = if (elementId == 0) null else bound[elementId]
        // Switches are refreshed even for unbound ids, before the early return.
        snapshotCornerSwitches()
        // Unbound ids get both switches on, mode "write-through", clamp "auto" and 0 dp.
        if (b == null) return CornerPolicy(true, true, "write-through", "auto", 0f, "corner")
        // The card class, when present, is the primary key.
        val fqcn = b.cardClass ?: b.name
        // Looks up the hook index by card class first and falls back to the exact class name.
        val hookKey = DefaultHooksJson.DEFAULT_CORNER_CLASS_INDEX[fqcn]
            ?: DefaultHooksJson.DEFAULT_CORNER_CLASS_INDEX[b.name]
        // A user spec for the hook wins over the default spec; with no index hit, CornerSpec()
        // defaults are used.
        val spec = (hookKey?.let { cornerUserSpecs[it] })
            ?: DefaultHooksJson.DEFAULT_HOOK_SPECS.firstOrNull { it.id == hookKey }?.corner
            ?: CornerSpec()
        // Listing either the card class or the exact class in an off list turns that switch off.
        val adaptiveOn = spec.adaptiveClamp && fqcn !in cornerAdaptiveOff && b.name !in cornerAdaptiveOff
        val syncOn = spec.externalSync && fqcn !in cornerSyncOff && b.name !in cornerSyncOff
        return CornerPolicy(adaptiveOn, syncOn, spec.mode, spec.shapeClamp, spec.valueDp, spec.logKey)
    }

    /** 用户 hook spec 中的圆角配置（hook id → CornerSpec），随开关快照一起刷新。 */
    @Volatile private var cornerUserSpecs: Map<String, CornerSpec> = emptyMap()

    private fun snapshotCornerSwitches() {
        val now = SystemClock.uptimeMillis()
        // Uses the shared 500 ms TTL; the stamp is set before reading.
        if (now - cornerSwitchCacheAtMs < PRESET_TTL_MS) return
        cornerSwitchCacheAtMs = now
        val p = prefsOrNull() ?: return
        // Separate try blocks let the user specs refresh even if the switch lists fail; a failed
        // part keeps its previous values.
        try {
            cornerAdaptiveOff = parseClassList(p.getString("glass_corner_adaptive_off", null))
            cornerSyncOff = parseClassList(p.getString("glass_corner_sync_external_off", null))
        } catch (t: Throwable) { Lg.w(TAG, "read corner switches failed", t) }
        try {
            cornerUserSpecs = parseUserCornerSpecs(p.getString("user_hook_specs", null))
        } catch (t: Throwable) { Lg.w(TAG, "read user corner specs failed", t) }
    }

    private fun parseUserCornerSpecs(json: String?): Map<String, CornerSpec> {
        // Blank or null input gives an empty map; malformed JSON throws and snapshotCornerSwitches
        // keeps the old map.
        if (json.isNullOrBlank()) return emptyMap()
        val arr = JSONArray(json)
        val out = HashMap<String, CornerSpec>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without a corner object or a non-empty id are skipped; a repeated id keeps
            // the last entry.
            val corner = o.optJSONObject("corner") ?: continue
            val hookId = o.optString("id", "")
            if (hookId.isEmpty()) continue
            out[hookId] = ConfigStore.parseCorner(corner)
        }
        return out
    }

    /** 按类名决定圆角策略。 */
    fun cornerPolicyForCls(cls: String): CornerPolicy {
        // Uses the class name directly, with no card-then-name fallback, and checks only this name
        // against the off lists.
        snapshotCornerSwitches()
        val idx = DefaultHooksJson.DEFAULT_CORNER_CLASS_INDEX[cls]
        val spec = (idx?.let { cornerUserSpecs[it] })
            ?: DefaultHooksJson.DEFAULT_HOOK_SPECS.firstOrNull { it.id == idx }?.corner
            ?: CornerSpec()
        val adaptiveOn = spec.adaptiveClamp && cls !in cornerAdaptiveOff
        val syncOn = spec.externalSync && cls !in cornerSyncOff
        return CornerPolicy(adaptiveOn, syncOn, spec.mode, spec.shapeClamp, spec.valueDp, spec.logKey)
    }

    /** 自适应开启且形状为 rect / capsule 时，把圆角限制为短边的一半。 */
    fun clampCornerByShape(base: Float, w: Float, h: Float, shape: String, adaptiveOn: Boolean): Float {
        // Adaptive off or a non-positive size returns base unchanged.
        if (!adaptiveOn || w <= 0f || h <= 0f) return base
        // For example, base 40 with w 60 and h 200 on "rect" gives min(40, 30) = 30; any other
        // shape returns base.
        return when (shape) {
            "rect", "capsule" -> minOf(base, minOf(w, h) / 2f)
            else -> base
        }
    }

    /**
     * 按 id 查圆角覆写基值；mode 为 none 或外部同步开启时返回 null，否则按矩形裁剪。
     */
    fun glassCornerBaseFor(elementId: Int, w: Float, h: Float): Float? {
        if (elementId == 0) return null
        val b = bound[elementId] ?: return null
        val snap = snapshotCornerOverrides()
        if (snap.isEmpty()) return null
        // Same card-then-name key resolution as cornerOverrideFor; no stored value means null.
        val base = snap[b.cardClass ?: b.name] ?: snap[b.name]
            ?: return null
        // The policy is recomputed from the same binding, refreshing the switch snapshot if its
        // TTL has passed.
        val policy = cornerPolicyFor(elementId)
        if (policy.mode == "none") return null
        // 外部同步开启时不返回基值
        if (policy.syncOn) return null
        // Always clamps as "rect", whatever the policy's shapeClamp says.
        return clampCornerByShape(base, w, h, shape = "rect", adaptiveOn = policy.adaptiveOn)
    }
}
