/*
 * Turns hook configuration into HookSpec lists: factory specs come ready-made from
 * DefaultHooksJson, and user specs come from a JSON array string stored in SharedPreferences under
 * "user_hook_specs". loadMerged reads that string and hands it to parseSpecs, which calls
 * parseSpec for each object element. parseSpec delegates the corner, suppress and probe
 * sub-objects to their own parsers and fills restore, fallback, log and guard with
 * default-constructed specs. Optional keys fall back to defaults written here, while required keys
 * read through getString throw JSONException when absent. loadMerged, load and parseSpecs record
 * counts through EngineLog.
 */
package com.alvidex.liquidglass.config

import android.content.SharedPreferences

import com.alvidex.liquidglass.hook.spec.ChannelSpec
import com.alvidex.liquidglass.hook.spec.CornerSpec
import com.alvidex.liquidglass.hook.spec.EffectSpec
import com.alvidex.liquidglass.hook.spec.EngineLog
import com.alvidex.liquidglass.hook.spec.FallbackSpec
import com.alvidex.liquidglass.hook.spec.FieldSpec
import com.alvidex.liquidglass.hook.spec.GuardSpec
import com.alvidex.liquidglass.hook.spec.HookSpec
import com.alvidex.liquidglass.hook.spec.LogSpec
import com.alvidex.liquidglass.hook.spec.MatchSpec
import com.alvidex.liquidglass.hook.spec.ProbeSpec
import com.alvidex.liquidglass.hook.spec.RestoreSpec
import com.alvidex.liquidglass.hook.spec.SuppressSpec
import com.alvidex.liquidglass.log.Lg

import org.json.JSONArray
import org.json.JSONObject

// 模块内部配置加载器：JSON 解析。
// loadDefault() 从 DefaultHooksJson 返回出厂 spec；load() 可按 group 过滤；
// loadMerged() 合并出厂与用户 spec；parseSpecs(json) 把 JSON 文本解析为 HookSpec 列表。

object ConfigStore {

    private const val TAG = "LiquidGlass"

    /** 出厂默认 spec（DEFAULT_HOOK_SPECS）。 */
    fun loadDefault(): List<HookSpec> = DefaultHooksJson.DEFAULT_HOOK_SPECS

    /**
     * 加载最终生效的 spec：
     * [出厂基线] ⟵ [用户覆写整条替换（按 id）] ⟵ [用户新增]。
     * 用户 spec 按 id 整条替换出厂同 id（不做字段级合并）；无 id 匹配则作为新增追加。
     * prefs 为 null、读取异常、无用户 JSON 或解析失败时退化为纯出厂基线。
     */
    fun loadMerged(prefs: SharedPreferences?): List<HookSpec> {
        val factory = DefaultHooksJson.DEFAULT_HOOK_SPECS
        // runCatching also absorbs a read that throws, such as a ClassCastException when the key
        // holds a non-string value; a null prefs gives null through ?. and takes the same
        // factory-only path.
        val json = runCatching { prefs?.getString("user_hook_specs", null) }.getOrNull()
        if (json.isNullOrBlank()) {
            EngineLog.log("ConfigStore", "loadMerged user-json=none factory=${factory.size}")
            return factory
        }
        // One bad element, such as invalid JSON or a missing id or channel type, makes parseSpecs
        // throw, so the whole user list is dropped rather than partly applied; the return inside
        // getOrElse exits loadMerged itself.
        val user = runCatching { parseSpecs(json) }
            .getOrElse {
                Lg.w(TAG, "user hook specs parse failed, factory only", it)
                EngineLog.log("ConfigStore", "loadMerged user-json parse-failed ${it.javaClass.simpleName}")
                return factory
            }
        val userById = linkedMapOf<String, HookSpec>()
        // Example: user [A1, B, A2] leaves A mapped to A2, still in A's first insertion slot,
        // followed by B.
        for (s in user) userById[s.id] = s  // 同 id 后者覆盖
        // Factory order and size are kept: factory [X, Y] with user [Y2, Z], where Y2 has id Y,
        // gives base [X, Y2].
        val base = factory.map { userById[it.id] ?: it }   // 按 id 整条替换出厂
        // Each user id that is not a factory id is appended once (the later entry wins) after the
        // factory entries, in the order the ids first appear.
        val added = userById.values.filter { u -> factory.none { it.id == u.id } }  // 用户新增（无出厂同 id）
        // Continuing the example, added is [Z] and merged is [X, Y2, Z]; the factory.none check
        // scans every factory spec for each user spec.
        val merged = base + added
        EngineLog.log("ConfigStore", "loadMerged factory=${factory.size} user=${user.size} merged=${merged.size}")
        // Iterates the raw parsed list, so a duplicate id that lost to a later entry is still
        // logged.
        for (u in user) EngineLog.log("ConfigStore", "user-override id=${u.id} enabled=${u.enabled}")
        return merged
    }

    /** 出厂默认 spec，可按 group 过滤；group 为 null 返回全部。 */
    fun load(group: String? = null): List<HookSpec> {
        val all = DefaultHooksJson.DEFAULT_HOOK_SPECS
        // Reads only factory specs and ignores user JSON; a spec whose group is null never matches
        // a non-null filter.
        val selected = if (group == null) all else all.filter { it.group == group }
        EngineLog.log("ConfigStore", "load group=${group ?: "all"} total=${all.size} matched=${selected.size}")
        for (spec in selected) {
            EngineLog.log("ConfigStore", "spec id=${spec.id} group=${spec.group ?: "-"}")
        }
        return selected
    }

    /** 把 JSON 数组文本解析为 HookSpec 列表；非对象元素跳过。 */
    fun parseSpecs(json: String): List<HookSpec> {
        // Throws JSONException when the text is not a JSON array; loadMerged catches this.
        val arr = JSONArray(json)
        val out = ArrayList<HookSpec>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object elements give null and are skipped, so out can be shorter than the array.
            arr.optJSONObject(i)?.let { out.add(parseSpec(it)) }
        }
        EngineLog.log("ConfigStore", "parseSpecs user-json count=${out.size}")
        return out
    }

    private fun parseSpec(o: JSONObject): HookSpec {
        // Missing sub-objects become empty objects so that optional keys take their defaults;
        // channel and effect still require "type", so an empty one throws.
        val matchO = o.optJSONObject("match") ?: JSONObject()
        val chanO = o.optJSONObject("channel") ?: JSONObject()
        val effO = o.optJSONObject("effect") ?: JSONObject()
        val match = MatchSpec(
            className = matchO.optStringOrNull("className"),
            methodName = matchO.optStringOrNull("methodName"),
            params = matchO.optJSONArray("params").toStringList(),
            returnType = matchO.optStringOrNull("returnType"),
            classLoader = matchO.optString("classLoader", "host"),
            declared = matchO.optBoolean("declared", false),
            accessible = matchO.optBoolean("accessible", false),
        )
        val channel = ChannelSpec(
            type = chanO.getString("type"),
            hookPoint = chanO.optStringOrNull("hookPoint"),
            scope = chanO.optString("scope", "global"),
            order = chanO.optString("order", "before"),
        )
        val effect = EffectSpec(
            type = effO.getString("type"),
            shaderVariant = effO.optStringOrNull("shaderVariant"),
            fallbackOnError = effO.optString("fallbackOnError", "proceed"),
        )
        // A missing corner gives CornerSpec(), a missing suppress gives SuppressSpec(), and a
        // missing probe gives null.
        val corner = parseCorner(o.optJSONObject("corner"))
        // id is required, enabled defaults to true and priority to 0.
        return HookSpec(
            id = o.getString("id"),
            enabled = o.optBoolean("enabled", true),
            priority = o.optInt("priority", 0),
            group = o.optStringOrNull("group"),
            capture = o.optStringOrNull("capture"),
            match = match,
            channel = channel,
            effect = effect,
            suppress = parseSuppress(o.optJSONObject("suppress")),
            probe = parseProbe(o.optJSONObject("probe")),
            restore = RestoreSpec(),
            fallback = FallbackSpec(),
            log = LogSpec(),
            guard = GuardSpec(),
            corner = corner,
        )
    }

    /**
     * 解析 HookSpec.corner（角半径写穿）。缺失 / 非对象 → [CornerSpec]() 全默认。
     * 读取 mode / adaptiveClamp / externalSync / valueDp / shapeClamp / channels / logKey，缺失字段取此处给出的默认值。
     */
    fun parseCorner(o: JSONObject?): CornerSpec {
        // A null object returns an all-default CornerSpec.
        o ?: return CornerSpec()
        return CornerSpec(
            mode = o.optString("mode", "write-through"),
            adaptiveClamp = o.optBoolean("adaptiveClamp", true),
            externalSync = o.optBoolean("externalSync", true),
            valueDp = o.optDouble("valueDp", 0.0).toFloat(),
            // 形状钳位 / 承载面 key / 日志 key。
            shapeClamp = o.optString("shapeClamp", "auto"),
            channels = o.optJSONArray("channels").toStringList(),
            logKey = o.optString("logKey", "corner"),
        )
    }

    private fun parseSuppress(o: JSONObject?): SuppressSpec {
        if (o == null) return SuppressSpec()
        val fields = ArrayList<FieldSpec>()
        // A missing "fields" array leaves the list empty and non-object entries are skipped, but
        // an object without "name" throws and fails the whole spec.
        o.optJSONArray("fields")?.let { farr ->
            for (i in 0 until farr.length()) {
                farr.optJSONObject(i)?.let { f ->
                    fields.add(FieldSpec(
                        name = f.getString("name"),
                        ownerClass = f.optStringOrNull("ownerClass"),
                        neutralValue = f.optStringOrNull("neutralValue"),
                    ))
                }
            }
        }
        // restoreInFinally defaults to true and mode to "none".
        return SuppressSpec(
            mode = o.optString("mode", "none"),
            fields = fields,
            neutralValue = o.optStringOrNull("neutralValue"),
            restoreInFinally = o.optBoolean("restoreInFinally", true),
            onlyWhen = o.optStringOrNull("onlyWhen"),
        )
    }

    private fun parseProbe(o: JSONObject?): ProbeSpec? =
        o?.let {
            // group and role are required; ttlMs defaults to 5000 and scope to "instance".
            ProbeSpec(
                group = it.getString("group"),
                role = it.getString("role"),
                ttlMs = it.optLong("ttlMs", 5000L),
                scope = it.optString("scope", "instance"),
            )
        }

    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key, "").takeIf { it.isNotEmpty() } else null

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>(length())
        // Empty entries are dropped, so the result may be shorter than the array.
        for (i in 0 until length()) optString(i)?.takeIf { it.isNotEmpty() }?.let(out::add)
        return out
    }
}
