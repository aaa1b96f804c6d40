/*
 * Keeps the list of view anchors that get the glass treatment, built from fixed built-in entries
 * plus a user store held as one JSON string in shared preferences. Reads go through load(), which
 * re-reads prefs at most once per 500 ms, merges defaults with user entries by anchorKey and bumps
 * version when the result changes. Writes go through writeStore(), which re-parses the stored
 * JSON, applies a transform, saves it and refreshes the cache at once. matchAnchor() tests a View
 * against the merged list by class name, resource id, ancestor chain and size. attach() must run
 * first: before that, only defaults are served and writes do nothing.
 */
package com.alvidex.liquidglass.config

import android.content.SharedPreferences
import android.os.SystemClock
import android.view.View
import android.view.ViewParent
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

// 玻璃元素注册表：合并内置默认注册表与用户配置（Prefs "glass_elements_json"）。
// 解析与编码走 org.json。
//
// suppressMode 取值：
// - suppressMode=NONE        → 锚点不抑制任何喉管
// - suppressMode=THROAT      → 锚点带喉管抑制（配合 throatClass / throatMethod / throatSignature）
// 行为契约：
// - 数据变化（增删改）推 version，同时作废匹配缓存。
// - 消费侧靠 currentVersion() + 遍历 entries 自行按 suppressMode / throatClass 过滤，
//   或用 matchAnchor() 判定某个 View 是否命中。
object GlassElementRegistry {

    private const val TAG = "GlassElement"

    /**
     * Opaque signature string shared as throatSignature by the two built-in THROAT entries below.
     */
    private const val THROAT_SIG_CL =
        "c(android.graphics.Canvas,android.graphics.Path,float);d(android.graphics.Canvas,android.graphics.Path,tc.b);i(float,int,int)"

    /** 由 attach() 注入，用于打开 Prefs */
    @Volatile
    private var api: XposedInterface? = null

    /**
     * Until this runs, prefsOrNull() yields null, so load() returns the built-in list and append,
     * updateEnabled and remove silently do nothing.
     */
    fun attach(prefsApi: XposedInterface) {
        api = prefsApi
    }

    // version：写盘（增删改）或读盘读到他进程的改动时递增，重复读盘内容不变则不变。
    @Volatile private var version: Long = 0L

    /**
     * Consumers keep the last value they saw and rebuild anything derived from entries when this
     * number differs; it rises only, by one per change.
     */
    fun currentVersion(): Long = version

    /**
     * Throttle window for load(). A call within 500 ms of the previous disk read returns the
     * cached list even if prefs changed meanwhile.
     */
    private const val LOAD_TTL_MS = 500L

    private data class UserStore(
        val entries: List<GlassElementEntry>,
        val removed: Set<String>,
    )

    /**
     * Any exception while parsing is logged and yields an empty store rather than propagating, so
     * load() then serves the defaults alone, with no removals applied.
     */
    private fun parseStore(json: String?): UserStore {
        if (json.isNullOrEmpty()) return UserStore(emptyList(), emptySet())
        return try {
            val root = JSONObject(json)
            val entries = ArrayList<GlassElementEntry>()
            root.optJSONArray("entries")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Array items that are not objects are skipped, and parseEntry drops objects
                    // without an anchorClassName, so one bad item never discards the rest.
                    val o = arr.optJSONObject(i) ?: continue
                    parseEntry(o)?.let(entries::add)
                }
            }
            val removed = HashSet<String>()
            root.optJSONArray("removed")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val k = arr.optString(i)
                    if (k.isNotEmpty()) removed.add(k)
                }
            }
            UserStore(entries, removed)
        } catch (t: Throwable) {
            Lg.w(TAG, "parse user store failed", t)
            UserStore(emptyList(), emptySet())
        }
    }

    private fun parseEntry(o: JSONObject): GlassElementEntry? {
        // optString returns an empty string for a missing key, which is why emptiness, not null,
        // marks an absent field throughout this parser.
        val anchorClass = o.optString("anchorClassName")
        if (anchorClass.isEmpty()) return null
        val chain = ArrayList<String>()
        o.optJSONArray("anchorParentChain")?.let { arr ->
            for (i in 0 until arr.length()) arr.optString(i).takeIf(String::isNotEmpty)?.let(chain::add)
        }
        val overrides = HashMap<String, Float>()
        o.optJSONObject("overrides")?.let { ov ->
            val keys = ov.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Values that cannot be read as numbers come back as the NaN fallback and are
                // dropped, so overrides only ever holds real floats.
                val v = ov.optDouble(k, Double.NaN).toFloat()
                if (!v.isNaN()) overrides[k] = v
            }
        }
        // Missing fields get defaults: the label falls back to the simple class name
        // ("a.b.CardView" gives "CardView"), sizes to 0, which sizeMatches treats as unbounded,
        // and enabled to true.
        return GlassElementEntry(
            label = o.optString("label").ifEmpty { anchorClass.substringAfterLast('.') },
            anchorClassName = anchorClass,
            anchorViewId = o.optString("anchorViewId").takeIf(String::isNotEmpty),
            anchorIdPackage = o.optString("anchorIdPackage").takeIf(String::isNotEmpty),
            anchorParentChain = chain,
            anchorSizeMinW = o.optInt("anchorSizeMinW", 0),
            anchorSizeMaxW = o.optInt("anchorSizeMaxW", 0),
            anchorSizeMinH = o.optInt("anchorSizeMinH", 0),
            anchorSizeMaxH = o.optInt("anchorSizeMaxH", 0),
            mountType = o.optString("mountType").ifEmpty { "BACKGROUND" },
            suppressMode = o.optString("suppressMode").ifEmpty { "NONE" },
            throatClass = o.optString("throatClass").takeIf(String::isNotEmpty),
            throatMethod = o.optString("throatMethod").takeIf(String::isNotEmpty),
            throatSignature = o.optString("throatSignature").takeIf(String::isNotEmpty),
            presetKey = o.optString("presetKey").ifEmpty { "default" },
            overrides = overrides,
            enabled = o.optBoolean("enabled", true),
        )
    }

    /**
     * Mirror of parseEntry. Null optional fields are left out rather than written as null, so
     * parsing them back gives null again; float overrides are widened to double and narrowed back
     * on read.
     */
    private fun encodeEntry(e: GlassElementEntry): JSONObject = JSONObject().apply {
        put("label", e.label)
        put("anchorClassName", e.anchorClassName)
        e.anchorViewId?.let { put("anchorViewId", it) }
        e.anchorIdPackage?.let { put("anchorIdPackage", it) }
        put("anchorParentChain", JSONArray().also { a -> e.anchorParentChain.forEach(a::put) })
        put("anchorSizeMinW", e.anchorSizeMinW)
        put("anchorSizeMaxW", e.anchorSizeMaxW)
        put("anchorSizeMinH", e.anchorSizeMinH)
        put("anchorSizeMaxH", e.anchorSizeMaxH)
        put("mountType", e.mountType)
        put("suppressMode", e.suppressMode)
        e.throatClass?.let { put("throatClass", it) }
        e.throatMethod?.let { put("throatMethod", it) }
        e.throatSignature?.let { put("throatSignature", it) }
        put("presetKey", e.presetKey)
        put("overrides", JSONObject().also { ov -> e.overrides.forEach { (k, v) -> ov.put(k, v.toDouble()) } })
        put("enabled", e.enabled)
    }

    private fun encodeStore(store: UserStore): String = JSONObject().apply {
        put("entries", JSONArray().also { a -> store.entries.forEach { a.put(encodeEntry(it)) } })
        put("removed", JSONArray().also { a -> store.removed.forEach(a::put) })
    }.toString()

    /**
     * Returns null both when attach() has not run and when opening prefs throws; the failure is
     * logged and callers treat it as "no prefs".
     */
    private fun prefsOrNull(): SharedPreferences? = try {
        api?.let { Prefs.read(it) }
    } catch (t: Throwable) {
        Lg.w(TAG, "prefs open failed", t)
        null
    }

    // =========================================================================
    // 内置默认注册表
    // =========================================================================

    private const val CLS_HIGHLIGHT_SHADOW = "com.coloros.common.widget.HighlightShadowConstraintLayout"

    /**
     * Builds a built-in entry; every default gets an empty parent chain and presetKey "default",
     * so only class, id and size narrow its match.
     */
    private fun entry(
        label: String,
        cls: String,
        viewId: String? = null,
        idPkg: String? = null,
        minW: Int = 0, maxW: Int = 0,
        minH: Int = 0, maxH: Int = 0,
        mountType: String,
        suppressMode: String = "NONE",
        throatClass: String? = null,
        throatMethod: String? = null,
        throatSignature: String? = null,
        overrides: Map<String, Float> = emptyMap(),
        enabled: Boolean = true,
    ) = GlassElementEntry(
        label = label,
        anchorClassName = cls,
        anchorViewId = viewId,
        anchorIdPackage = idPkg,
        anchorParentChain = emptyList(),
        anchorSizeMinW = minW, anchorSizeMaxW = maxW,
        anchorSizeMinH = minH, anchorSizeMaxH = maxH,
        mountType = mountType,
        suppressMode = suppressMode,
        throatClass = throatClass, throatMethod = throatMethod, throatSignature = throatSignature,
        presetKey = "default",
        overrides = overrides,
        enabled = enabled,
    )

    /**
     * Shared value for the cornerRadiusDp override of several defaults.
     */
    private val cornerRadius = 28f

    /**
     * Order matters: merge keeps it, and computeMatch returns the first enabled entry that
     * matches, so earlier defaults win over later ones for the same view.
     */
    private val DEFAULT_ENTRIES: List<GlassElementEntry> = listOf(
        entry(
            label = "负一屏卡片底板",
            cls = CLS_HIGHLIGHT_SHADOW,
            viewId = "shortcut_card",
            idPkg = "com.coloros.assistantscreen",
            maxW = 4000, maxH = 3000,
            mountType = "DRAW_HOOK",
            suppressMode = "THROAT",
            throatClass = "tc.u",
            throatMethod = "c",
            throatSignature = THROAT_SIG_CL,
            overrides = mapOf("cornerRadiusDp" to cornerRadius),
        ),
        entry(
            label = "负一屏搜索条与圆钮底板",
            cls = "com.coloros.common.widget.HighlightShadowImageView",
            maxW = 2000, maxH = 2000,
            mountType = "DRAW_HOOK",
            suppressMode = "THROAT",
            throatClass = "tc.u",
            throatMethod = "c",
            throatSignature = THROAT_SIG_CL,
        ),
        entry(
            label = "推荐服务大卡",
            cls = "com.oplus.assistantscreen.cardcontainer.ui.MainPageBannerFixedCardView",
            minW = 200, maxW = 4000, minH = 100, maxH = 3000,
            mountType = "BACKGROUND",
            overrides = mapOf("cornerRadiusDp" to cornerRadius),
        ),
        entry(
            label = "搜索页应用建议卡",
            cls = "com.heytap.quicksearchbox.ui.card.AppSuggestCardView",
            minW = 200, maxW = 3000, minH = 100, maxH = 3000,
            mountType = "BACKGROUND",
            overrides = mapOf("cornerRadiusDp" to cornerRadius),
        ),
        entry(
            label = "内存优化卡",
            cls = "com.oplus.phonemanager.cardview.optimize.AIOptimizeView",
            minW = 200, maxW = 2000, minH = 100, maxH = 1500,
            mountType = "BACKGROUND",
            overrides = mapOf("cornerRadiusDp" to cornerRadius),
        ),
        entry(
            label = "相册按钮背板",
            cls = "com.oplus.gallery.basebiz.widget.BlurButtonWrapperView",
            minW = 20, maxW = 800, minH = 20, maxH = 800,
            mountType = "BACKGROUND",
            suppressMode = "NONE",
        ),
    )

    // load 读盘节流：TTL 内直接返回缓存，避免反复读盘。
    @Volatile private var cachedAtMs: Long = 0L
    // 新进程拿到默认注册表即可工作。
    @Volatile private var cached: List<GlassElementEntry> = DEFAULT_ENTRIES

    /** 补丁层读：TTL 内同值；读盘后合并默认 + 用户，读失败保留上次结果。
     *  已删默认项（用户 removed 标记）不入返回，命中/抑制扫描即不再感知该锚点。 */
    fun load(): List<GlassElementEntry> {
        val now = SystemClock.uptimeMillis()
        // The first call always reads, since cachedAtMs starts at 0 and uptime is normally far
        // past 500 ms.
        if (now - cachedAtMs < LOAD_TTL_MS) return cached
        // Stamped before the prefs read, so a missing prefs handle or a failed read is retried
        // only after the next 500 ms window, not on every call.
        cachedAtMs = now
        val prefs = prefsOrNull() ?: return cached
        val merged = try {
            val store = parseStore(prefs.getString("glass_elements_json", null))
            merge(store)
        } catch (t: Throwable) {
            Lg.w(TAG, "read user store failed, keep last", t)
            cached
        }
        // A reread that finds other data (written by another process) is a data change too.
        if (merged != cached) { version += 1; matchCache.clear() }
        cached = merged
        return cached
    }

    // 默认 + 用户合并：按 anchorKey 去重，**用户条目覆盖同 key 默认**；
    // removed 集合中的默认项剔除（用户删除即不恢复，新内置同 key 也不冒）。
    private fun merge(store: UserStore): List<GlassElementEntry> {
        // A LinkedHashMap keeps first insertion order even when a key is overwritten. A user entry
        // with a default's key therefore takes that default's place in the list, while user-only
        // keys go after all defaults.
        val map = LinkedHashMap<String, GlassElementEntry>()
        // removed only filters defaults here; user entries are always added back on the next line
        // whatever removed holds.
        DEFAULT_ENTRIES.forEach { if (it.anchorKey !in store.removed) map[it.anchorKey] = it }
        store.entries.forEach { map[it.anchorKey] = it }
        return map.values.toList()
    }

    /** 写盘 + 重建缓存 + 版本+1 + 清匹配缓存。 */
    private fun writeStore(tx: (UserStore) -> UserStore) {
        // Without prefs the transform is never run, so in-memory state stays as it was and the
        // call only logs at its caller.
        val prefs = prefsOrNull() ?: return
        synchronized(this) {
            try {
                // The transform starts from freshly parsed stored JSON, not from cached, so
                // changes saved by another process are kept; synchronized only orders writers
                // inside this process.
                val current = parseStore(prefs.getString("glass_elements_json", null))
                val next = tx(current)
                // apply() saves asynchronously, so cached is set right after from next rather than
                // by re-reading prefs.
                prefs.edit().putString("glass_elements_json", encodeStore(next)).apply()
                cached = merge(next)
                // Restamping the TTL stops an immediate load() from re-reading prefs before the
                // asynchronous save lands.
                cachedAtMs = SystemClock.uptimeMillis()
                version += 1
                matchCache.clear()
            } catch (t: Throwable) {
                Lg.w(TAG, "write user store failed", t)
            }
        }
    }

    /** 追加：写盘（同 anchorKey 覆盖），version+1。 */
    fun append(entry: GlassElementEntry) {
        // The new entry replaces any user entry with the same key and goes to the end of the user
        // list; merge still keeps a default's position for that key.
        writeStore { cur ->
            val merged = cur.entries.filter { it.anchorKey != entry.anchorKey } + entry
            // Dropping the key from removed lets an appended entry reappear after an earlier
            // remove() of the same anchor.
            UserStore(merged, cur.removed - entry.anchorKey)
        }
        Lg.i(TAG, "element appended key=${entry.anchorKey} label=${entry.label} enabled=${entry.enabled}")
    }

    /** 元素级开关：操作粒度为整个锚点。 */
    fun updateEnabled(anchorKey: String, on: Boolean) {
        // The lookup uses the merged list, so a built-in entry can be toggled: its copy is saved
        // as a user entry that overrides the default from then on. A removed or unknown key is
        // only logged.
        val found = load().firstOrNull { it.anchorKey == anchorKey } ?: run {
            Lg.w(TAG, "updateEnabled miss key=$anchorKey"); return
        }
        writeStore { cur ->
            val merged = cur.entries.filter { it.anchorKey != anchorKey } +
                found.copy(enabled = on)
            UserStore(merged, cur.removed - anchorKey)
        }
        Lg.i(TAG, "element enabled key=$anchorKey on=$on")
    }

    /** 删除元素：从用户项中移除，并写入 removed（默认项不再恢复）。 */
    fun remove(anchorKey: String) {
        // Adding the key to removed hides a default; a user-only key also lands in removed, which
        // merge ignores for user entries.
        writeStore { cur ->
            val merged = cur.entries.filter { it.anchorKey != anchorKey }
            UserStore(merged, cur.removed + anchorKey)
        }
        Lg.i(TAG, "element removed key=$anchorKey")
    }

    // =========================================================================
    // 匹配 API：命中结果按 (View 身份, 尺寸) 缓存，version 一变整批作废。
    // =========================================================================

    private val matchCache = WeakHashMap<View, MatchCache>()

    /**
     * entry may be null, so misses are cached as well as hits.
     */
    private class MatchCache(var entry: GlassElementEntry?, var version: Long, var w: Int, var h: Int)

    /** 同视图 version+尺寸未变复用上次命中。 */
    fun matchAnchor(view: View): GlassElementEntry? {
        val w = view.width
        val h = view.height
        // Unlaid-out or zero-sized views never match and are not cached, so they are checked again
        // once they get a size.
        if (w <= 0 || h <= 0) return null
        val v = version
        val cache = matchCache[view]
        // A resize invalidates only this view's result, e.g. 1080x400 cached then 1080x0 returns
        // null, then 1080x500 recomputes.
        if (cache != null && cache.version == v && cache.w == w && cache.h == h) {
            return cache.entry
        }
        val found = computeMatch(view, w, h)
        matchCache[view] = MatchCache(found, v, w, h)
        return found
    }

    private fun computeMatch(view: View, w: Int, h: Int): GlassElementEntry? {
        val cls = view.javaClass.name
        for (e in load()) {
            // The runtime class name must equal anchorClassName exactly; a subclass of the anchor
            // class does not match.
            if (!e.enabled || e.anchorClassName != cls) continue
            if (!idMatches(view, e)) continue
            if (!parentChainMatches(view, e.anchorParentChain)) continue
            if (!sizeMatches(w, h, e)) continue
            return e
        }
        return null
    }

    private fun idMatches(view: View, e: GlassElementEntry): Boolean {
        val vid = e.anchorViewId
        // An entry without a view id accepts any view, including one with no id at all.
        if (vid.isNullOrEmpty()) return true
        val id = view.id
        if (id == View.NO_ID) return false
        return try {
            // Names look like "com.example:id/foo", giving simple name "foo" and package
            // "com.example". An id the resources cannot name throws and is caught below as a miss.
            val full = view.resources.getResourceName(id)
            val slash = full.indexOf('/')
            if (slash < 0) return false
            // full 形如 "pkg:id/foo"，按 '/' 拆 simpleName
            val simple = full.substring(slash + 1)
            if (simple != e.anchorViewId) return false
            val pkg = e.anchorIdPackage
            if (pkg.isNullOrEmpty()) true
            else {
                // The package is the text before the first colon; with no colon, or one at index
                // 0, the whole prefix before the slash is compared.
                val gotPkg = full.substring(0, slash).let { p ->
                    val c = p.indexOf(':'); if (c > 0) p.substring(0, c) else p
                }
                gotPkg == e.anchorIdPackage
            }
        } catch (t: Throwable) { false }
    }

    /**
     * chain[0] must name the direct parent's class, chain[1] the grandparent's and so on; a chain
     * longer than the View ancestry fails once the parent is not a View.
     */
    private fun parentChainMatches(view: View, chain: List<String>): Boolean {
        if (chain.isEmpty()) return true
        var cur: ViewParent? = view.parent
        for (i in chain.indices) {
            val v = cur as? View ?: return false
            if (v.javaClass.name != chain[i]) return false
            cur = v.parent
        }
        return true
    }

    /**
     * Each bound is active only when positive. For a 200..2000 by 100..1500 entry, a 1080x400 view
     * passes and a 150-wide one fails.
     */
    private fun sizeMatches(w: Int, h: Int, e: GlassElementEntry): Boolean {
        if (e.anchorSizeMinW > 0 && w < e.anchorSizeMinW) return false
        if (e.anchorSizeMaxW > 0 && w > e.anchorSizeMaxW) return false
        if (e.anchorSizeMinH > 0 && h < e.anchorSizeMinH) return false
        if (e.anchorSizeMaxH > 0 && h > e.anchorSizeMaxH) return false
        return true
    }

    /** 已启用、有 throatClass、mountType 非 BACKGROUND 且 suppressMode=THROAT 的条目。 */
    fun enabledThroats(): List<GlassElementEntry> = load().filter {
        // Needs suppressMode to be exactly "THROAT" and a throatClass, unlike suppressedClasses,
        // which accepts any mode other than "NONE".
        it.enabled && it.throatClass != null &&
            it.mountType != "BACKGROUND" && it.suppressMode == "THROAT"
    }

    /** 已启用且有抑制能力的锚点类名集合。 */
    fun suppressedClasses(): Set<String> = load()
        .filter { it.enabled && it.mountType != "BACKGROUND" && it.suppressMode != "NONE" }
        .map { it.anchorClassName }
        .toSet()
}
