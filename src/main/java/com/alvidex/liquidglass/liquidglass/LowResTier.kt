/*
 * Builds and looks up smaller copies of a source bitmap so that wide blurs can sample fewer
 * pixels. prebuild halves the source up to four times with filtered scaling. It stores the 2nd,
 * 3rd and 4th results in three maps keyed by the source's identity hash. tierOf turns a blur sigma
 * into tier 4, 8 or 16. tierShaderOf and divRectOf fetch that tier's bitmap and scale srcRect into
 * its pixel space. prebuild must have run for the source first; until then, or after clear, every
 * lookup returns null.
 */
package com.alvidex.liquidglass.liquidglass

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RectF
import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.ConcurrentHashMap

/**
 * 多级下采样缓存。让大 blurRadius 在小 Bitmap 上取样，减少采样量。
 *
 * 档次（按原图分辨率连续 2 倍 createScaledBitmap 下采样）：
 *   /4  → tier4   （两次下采样；sigma < 10）
 *   /8  → tier8   （三次下采样；10 ≤ sigma < 20）
 *   /16 → tier16  （四次下采样；sigma ≥ 20）
 *
 * 缓存按 sourceBitmap 身份键缓存。调用方只用 tierShaderOf(source, srcRect, tier)，
 * 不直接管 bitmap。
 */
internal object LowResTier {

    private const val TAG = "LiquidGlass"

    /** 日志开关。 */
    @Volatile
    var logEnabled: Boolean = false

    // 按 sourceBitmap 身份键缓存；每档一个缩小版。
    private val tier4Cache = ConcurrentHashMap<Int, Bitmap>()
    private val tier8Cache = ConcurrentHashMap<Int, Bitmap>()
    private val tier16Cache = ConcurrentHashMap<Int, Bitmap>()

    // 每档最多缓存 MAX_SLOTS 个源；放入新源且已满时整档清空。
    private const val MAX_SLOTS = 4

    /**
     * lowResSrcRect is in the tier bitmap's pixel space, not the source's, and pairs with the
     * shader built on that bitmap.
     */
    data class Result(val shader: BitmapShader, val lowResSrcRect: RectF)

    /** 根据 sigmaViewport 判档。 */
    fun tierOf(sigmaViewport: Float): Int = when {
        /**
         * Boundaries are strict: 9.9 gives 4, 10 gives 8, 20 gives 16; NaN fails both comparisons
         * and falls to 16.
         */
        sigmaViewport < 10f -> 4
        sigmaViewport < 20f -> 8
        else -> 16
    }

    /** 按档次返回 sourceBitmap 对应的缓存 tier Bitmap；未知档次或未缓存返 null。 */
    fun tierBitmapOf(source: Bitmap, tier: Int): Bitmap? {
        // Keyed by object identity, not pixel content, so two distinct bitmaps with equal pixels
        // get separate entries.
        val sid = System.identityHashCode(source)
        return when (tier) {
            4 -> tier4Cache[sid]
            8 -> tier8Cache[sid]
            16 -> tier16Cache[sid]
            else -> null
        }
    }

    /**
     * 创建档次 BitmapShader + 重映射的 srcRect。
     * srcRect 按缩放系数映射到 tier 图空间。
     */
    fun tierShaderOf(source: Bitmap, srcRect: RectF, tier: Int): Result? {
        val t = tierBitmapOf(source, tier) ?: return null
        return try {
            // The ratio comes from the actual sizes rather than the tier number, since integer
            // halving drifts: a 1030-wide source gives 515 then 257, so sx is 1030/257 ≈ 4.008,
            // not 4.
            val sx = source.width.toFloat() / t.width
            val sy = source.height.toFloat() / t.height
            val shader = LiquidGlassShader.createLowResSourceBitmapShader(t)
            Result(
                shader = shader,
                lowResSrcRect = RectF(srcRect.left / sx, srcRect.top / sy, srcRect.right / sx, srcRect.bottom / sy),
            )
        } catch (e: Throwable) {
            // A failed shader build is reported the same way as a missing tier: null, so callers
            // need only one fallback path.
            Lg.e(TAG, "render: tierShaderOf failed tier=$tier", e)
            null
        }
    }

    /** 源 srcRect 映射到 tier 图空间（不返回 shader）。 */
    fun divRectOf(source: Bitmap, srcRect: RectF, tier: Int): RectF? {
        val t = tierBitmapOf(source, tier) ?: return null
        val sx = source.width.toFloat() / t.width
        val sy = source.height.toFloat() / t.height
        return RectF(srcRect.left / sx, srcRect.top / sy, srcRect.right / sx, srcRect.bottom / sy)
    }

    /**
     * 构建该 sourceBitmap 对应的多级 tier 缓存（/4 /8 /16）；任一档已缓存则直接返回。
     */
    fun prebuild(source: Bitmap) {
        try {
            val sid = System.identityHashCode(source)
            // If any tier exists for this source, nothing is rebuilt, even when a lower-memory run
            // left other tiers missing.
            if (tier4Cache.containsKey(sid) || tier8Cache.containsKey(sid) || tier16Cache.containsKey(sid)) return
            // 链式 2 倍下采样，最多 4 次；中间图不再需要时回收
            var cur = source
            var b4: Bitmap? = null
            var b8: Bitmap? = null
            var iter = 0
            while (iter < 4) {
                // Integer halving clamped to 1: a width of 3 becomes 1, and a width of 1 stays 1.
                val w2 = (cur.width / 2).coerceAtLeast(1)
                val h2 = (cur.height / 2).coerceAtLeast(1)
                // Only true once both sides are already 1, e.g. a 4x4 source gives 2x2 then 1x1
                // and stops at iter 2: only /4 is stored.
                if (w2 >= cur.width && h2 >= cur.height) break // 不会再缩小
                val next = Bitmap.createScaledBitmap(cur, w2, h2, true)
                // Frees an intermediate only if it is neither the source nor a stored tier; in
                // practice only the first halving is freed. createScaledBitmap can hand back the
                // same object when the size is unchanged, hence the last check.
                if (cur !== source && cur !== b4 && cur !== b8 && next !== cur) cur.recycle()
                iter++
                if (iter == 2) b4 = next
                // b8 also becomes cur so that the fourth halving starts from it.
                if (iter == 3) { b8 = next; cur = next; continue }
                cur = next
            }
            // 循环退出时 cur 指向最后一次缩小的图。
            put(tier4Cache, sid, b4)
            put(tier8Cache, sid, b8)
            // When the loop stops early, cur is still b4 or an earlier image, so it must not be
            // stored as /16.
            if (iter >= 4) put(tier16Cache, sid, cur) // 完成 4 次下采样才给 /16
            if (logEnabled) Lg.i(TAG, "render: lowRes chain prebuilt /4=${b4?.width}x${b4?.height} /8=${b8?.width}x${b8?.height} /16=${tier16Cache[sid]?.let { "${it.width}x${it.height}" } ?: "skip"} (src ${source.width}x${source.height})")
        } catch (t: Throwable) {
            // OOM 等：缓存缺档时 tierBitmapOf 返 null
            Lg.e(TAG, "render: lowRes prebuild failed", t)
        }
    }

    private fun put(cache: ConcurrentHashMap<Int, Bitmap>, sid: Int, bmp: Bitmap?) {
        if (bmp == null) return
        // Replacing an existing key never clears; a fifth distinct source empties the whole map
        // for that tier before it is inserted.
        if (cache.size >= MAX_SLOTS && !cache.containsKey(sid)) cache.clear()
        cache[sid] = bmp
    }

    /**
     * All tiers are dropped together; lookups return null until prebuild runs again.
     */
    fun clear() { tier4Cache.clear(); tier8Cache.clear(); tier16Cache.clear() }

}
