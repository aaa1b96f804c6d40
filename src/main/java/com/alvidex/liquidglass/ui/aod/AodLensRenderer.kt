/*
 * Draws the always-on-display lens: a circular window at a pose-given center and radius shows a
 * magnified, barrel-warped, counter-rotated photo, optionally with an overlay image blended in.
 * setSource must run before draw; it builds the cached cover bitmap, its blurred twin and their
 * shaders, which draw reads. On API 33+ one AGSL RuntimeShader fills the whole canvas in a single
 * drawRect. If the shader is missing or throws, drawFallback clips to the circle, draws the cover
 * rotated with a canvas transform, and shades the edge with a radial gradient.
 */
package com.alvidex.liquidglass.ui.aod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build

import com.alvidex.liquidglass.engine.SailLensMotion

import kotlin.math.abs

/**
 * 息屏镜圈渲染：在镜圈内把照片做放大镜畸变并绕枢轴旋转，再按 alpha 叠上
 * 视角元件（lens_decorator.png）。
 *
 * API 33+ 用单个 RuntimeShader 一次绘完；shader 不可用或出错时走
 * 「整块位图 + RadialGradient 渐变镜边」的降级路径。
 */
class AodLensRenderer(context: Context) {
    /**
     * Used only on the shader path; its shader is set for one drawRect and then cleared.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Compiled once per renderer; null below API 33 or when compilation throws, and draw then
     * always uses the fallback.
     */
    private val program: RuntimeShader? = if (Build.VERSION.SDK_INT >= 33) {
        runCatching { RuntimeShader(SHADER) }.getOrNull()
    } else null
    /**
     * Identity cache key: setSource compares the incoming bitmap by reference, not by content.
     */
    private var sourceKey: Bitmap? = null
    private var sourceAspect: Float = 0f
    /**
     * The cropped and scaled photo, 1280 px high; both draw paths return without drawing while it
     * is null.
     */
    private var cover: Bitmap? = null
    /**
     * Blurred copy of cover at the same size; it may stay null if blurring fails, and the shader
     * then gets no uPhotoSoft binding.
     */
    private var soft: Bitmap? = null
    private var sharpShader: BitmapShader? = null
    private var softShader: BitmapShader? = null
    /**
     * Decoded once at construction; a missing or unreadable asset leaves it null and the overlay
     * is never bound.
     */
    private val decorBitmap: Bitmap? = runCatching {
        context.assets.open("aod/lens_decorator.png").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
    private var decorShader: BitmapShader? = null
    /**
     * Start at 1 and take the decor bitmap's real size only when its shader is first built; they
     * feed uDecorSize.
     */
    private var decorWidth = 1
    private var decorHeight = 1

    // 降级路径用的滤镜 paint：缓存避免每帧 alloc
    private val fallback = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circle = Path()
    private val rect = RectF()
    /**
     * Saturation 1.5 for the fallback, built once and reused.
     */
    private val fallbackMatrix = ColorMatrix().apply { setSaturation(1.5f) }
    private val fallbackFilter = ColorMatrixColorFilter(fallbackMatrix)

    /**
     * 注入输入位图：内部构建 1280 px 高的 cover 位图与 blur 副本。
     * 输入位图与比例未变就走缓存，不重复 alloc。
     */
    fun setSource(bitmap: Bitmap?, aspect: Float) {
        // A null bitmap clears the cover, the blur and the cache key, so the next non-null bitmap
        // always rebuilds.
        if (bitmap == null) {
            cover = null; soft = null; sourceKey = null; return
        }
        // The aspect is compared with a 1e-4 tolerance, so float jitter from the caller does not
        // force a rebuild.
        if (bitmap === sourceKey && abs(aspect - sourceAspect) < 1e-4f) return
        sourceKey = bitmap; sourceAspect = aspect
        // If cropping or scaling throws, the method returns without touching the cover or shaders.
        val built = runCatching { buildCover(bitmap, aspect) }.getOrNull() ?: return
        cover = built
        soft = runCatching { blurCopy(built) }.getOrNull()
        // shader 与 buffer 同生命周期，每次 setSource 重建一次
        sharpShader = BitmapShader(built, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        softShader = soft?.let { BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    }

    /**
     * 绘制镜内照片。`angleDeg` 是旋转角度，镜内照片反向等量回转。
     */
    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        pose: SailLensMotion.Pose,
        angleDeg: Float,
    ) {
        // A zero or negative canvas size draws nothing; otherwise the shader's coord / uSize would
        // divide by zero.
        if (width <= 0f || height <= 0f) return
        val prog = program
        val sharp = sharpShader
        // The SDK check repeats the one in program's initializer, so the RuntimeShader calls below
        // only run on API 33+.
        if (prog == null || sharp == null || Build.VERSION.SDK_INT < 33) {
            drawFallback(canvas, width, height, pose, angleDeg)
            return
        }
        val src = cover ?: return
        // Any exception from binding, uniforms or drawing switches this frame to drawFallback.
        val failed = runCatching {
            prog.setInputBuffer("uPhoto", sharp)
            softShader?.let { prog.setInputBuffer("uPhotoSoft", it) }
            // 视角元件 shader 首次用到时才创建
            val decor = decorShader ?: decorBitmap?.let {
                decorWidth = it.width; decorHeight = it.height
                BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { shader -> decorShader = shader }
            }
            decor?.let { prog.setInputBuffer("uDecor", it) }
            prog.setFloatUniform("uSize", width, height)
            prog.setFloatUniform("uCenter", pose.centerX, pose.centerY)
            // The radius is a fraction of canvas width; the floor keeps the shader's divisions by
            // uLensScale finite.
            prog.setFloatUniform("uLensScale", pose.scale.coerceAtLeast(0.0001f))
            // The shader multiplies y by height/width, so distances are in width units and the
            // lens stays round. On a 1080x2400 canvas, uAspect is about 2.22.
            prog.setFloatUniform("uAspect", height / width)
            prog.setFloatUniform("uAspectInv", width / height)
            // Dividing by scale makes the warp track lens size: distortion 0.1 at scale 0.25
            // becomes 0.4.
            prog.setFloatUniform(
                "uDistortion",
                pose.distortion / pose.scale.coerceAtLeast(0.0001f),
            )
            prog.setFloatUniform("uDecorAlpha", pose.decorAlpha)
            prog.setFloatUniform("uAngle", angleDeg)
            // The pivot offset scales with width: 200 px at width 1080, 100 px at width 540.
            prog.setFloatUniform(
                "uPivot", 200f * width / 1080f,
            )
            // Blur 22 or more gives a fully blurred sample, blur 11 an even mix, and 0 or less
            // stays sharp.
            prog.setFloatUniform("uBlurMix", (pose.blur / 22f).coerceIn(0f, 1f))
            // photo 实际分辨率传进去让 shader 把 [0,1] 映射到 source texel 坐标
            prog.setFloatUniform("uPhotoSize", src.width.toFloat(), src.height.toFloat())
            prog.setFloatUniform("uDecorSize", decorWidth.toFloat(), decorHeight.toFloat())
            // 单次 drawRect 直接绘完
            paint.shader = prog
            paint.alpha = 255
            canvas.drawRect(0f, 0f, width, height, paint)
            // Cleared so the paint does not keep a reference to the program between frames.
            paint.shader = null
        }.isFailure
        if (failed) {
            paint.shader = null
            drawFallback(canvas, width, height, pose, angleDeg)
        }
    }

    // ── 降级路径：整块旋转 + 饱和度 1.5 + RadialGradient 镜边 ──

    private fun drawFallback(
        canvas: Canvas,
        width: Float,
        height: Float,
        pose: SailLensMotion.Pose,
        angleDeg: Float,
    ) {
        val src = cover ?: return
        // The pose center is normalized, so it is multiplied out to pixels. Radius and rotation
        // pivot use width alone, matching the shader.
        val cx = pose.centerX * width
        val cy = pose.centerY * height
        val r = (pose.scale * width).coerceAtLeast(1f)

        // 裁到镜圈后先铺一层黑底
        circle.reset(); circle.addCircle(cx, cy, r, Path.Direction.CW)
        val save = canvas.save(); canvas.clipPath(circle)
        // The black fill covers the circle wherever the rotated photo leaves gaps.
        fallback.style = Paint.Style.FILL; fallback.shader = null; fallback.color = Color.BLACK
        canvas.drawRect(0f, 0f, width, height, fallback)

        // Rotates opposite to angleDeg, as the shader does by turning its sample offsets by uAngle.
        val turned = canvas.save()
        // The pivot sits 200*width/1080 px below the lens center, the same offset the shader gets
        // as uPivot.
        canvas.rotate(-angleDeg, cx, cy + 200f * width / 1080f)
        // The saturation boost is applied only while the overlay is visible.
        fallback.colorFilter = if (pose.decorAlpha > 0.001f) fallbackFilter else null
        // Cover-fit: a 576x1280 cover on a 1080x2400 canvas gives max(1.875, 1.875), so the photo
        // fills the canvas, centered on the lens rather than the screen.
        val scale = maxOf(width / src.width, height / src.height)
        rect.set(cx - src.width * scale / 2f, cy - src.height * scale / 2f,
            cx + src.width * scale / 2f, cy + src.height * scale / 2f)
        canvas.drawBitmap(src, null, rect, fallback)
        fallback.colorFilter = null
        canvas.restoreToCount(turned)

        // 柔压暗：放射渐变中心亮、外缘暗，给镜凸感
        fallback.shader = RadialGradient(
            cx - r * 0.3f, cy - r * 0.34f, r * 1.45f,
            intArrayOf(0x33FFFFFF, 0x12FFFFFF, 0x99000000.toInt()),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r, fallback)
        fallback.shader = null
        canvas.restoreToCount(save)
    }

    // ── 位图准备 ──

    private fun buildCover(source: Bitmap, aspect: Float): Bitmap {
        // The output is always 1280 px high, with width = 1280 * aspect; for example, aspect 0.45
        // gives 576x1280.
        val outW = (1280 * aspect).toInt().coerceAtLeast(1)
        val outH = 1280
        val srcAspect = source.width.toFloat() / source.height
        val srcW: Int; val srcH: Int
        // Center crop to the target aspect. A 4000x3000 source at aspect 0.45 keeps the full
        // height and takes 1350 px of width from x = 1325.
        if (srcAspect > aspect) { srcH = source.height; srcW = (source.height * aspect).toInt().coerceAtLeast(1) }
        else { srcW = source.width; srcH = (source.width / aspect).toInt().coerceAtLeast(1) }
        val ox = ((source.width - srcW) / 2).coerceAtLeast(0)
        val oy = ((source.height - srcH) / 2).coerceAtLeast(0)
        val cropped = Bitmap.createBitmap(source, ox, oy, srcW, srcH)
        val scaled = Bitmap.createScaledBitmap(cropped, outW, outH, true)
        // Only a distinct intermediate is recycled; createBitmap or createScaledBitmap may return
        // their input unchanged.
        if (cropped !== scaled && cropped !== source) cropped.recycle()
        return scaled
    }

    /**
     * Blurs cheaply: downscale to 1/8, blur there, and upscale with filtering. A 576x1280 cover is
     * blurred at 72x160 and returned at 576x1280.
     */
    private fun blurCopy(source: Bitmap): Bitmap {
        // 1/8 下采样 + box blur 代替真高斯
        val smallW = (source.width / 8).coerceAtLeast(1)
        val smallH = (source.height / 8).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(source, smallW, smallH, true)
        val pixels = IntArray(smallW * smallH)
        small.getPixels(pixels, 0, smallW, 0, 0, smallW, smallH)
        // 半径 2 的 box blur，横向一遍、纵向一遍
        boxBlur(pixels, smallW, smallH, radius = 2)
        small.setPixels(pixels, 0, smallW, 0, 0, smallW, smallH)
        val out = Bitmap.createScaledBitmap(small, source.width, source.height, true)
        small.recycle()
        return out
    }

    /**
     * A separable box blur with a running sum per channel: a horizontal pass from pixels into tmp,
     * then a vertical pass from tmp back into pixels. Indices past an edge are clamped, so edge
     * pixels repeat. With radius 2, each output averages 5 samples.
     */
    private fun boxBlur(pixels: IntArray, w: Int, h: Int, radius: Int) {
        val tmp = IntArray(pixels.size)
        val norm = radius * 2 + 1
        for (y in 0 until h) {
            // Seeds the window for x = 0; clamping counts pixel 0 three times, once each for k =
            // -2, -1 and 0.
            var sr = 0; var sg = 0; var sb = 0; var sa = 0
            for (k in -radius..radius) {
                val c = pixels[y * w + k.coerceIn(0, w - 1)]
                sa += (c ushr 24) and 0xFF; sr += (c ushr 16) and 0xFF
                sg += (c ushr 8) and 0xFF; sb += c and 0xFF
            }
            for (x in 0 until w) {
                // The current average is written before the window slides; integer division
                // truncates each channel.
                tmp[y * w + x] = ((sa / norm) shl 24) or ((sr / norm) shl 16) or
                    ((sg / norm) shl 8) or (sb / norm)
                // The window slides by dropping the sample at x - radius and adding the one at x +
                // radius + 1, so each pixel costs constant work.
                val old = pixels[y * w + (x - radius).coerceIn(0, w - 1)]
                val added = pixels[y * w + (x + radius + 1).coerceIn(0, w - 1)]
                sa += ((added ushr 24) and 0xFF) - ((old ushr 24) and 0xFF)
                sr += ((added ushr 16) and 0xFF) - ((old ushr 16) and 0xFF)
                sg += ((added ushr 8) and 0xFF) - ((old ushr 8) and 0xFF)
                sb += (added and 0xFF) - (old and 0xFF)
            }
        }
        // Same sliding window down each column, reading the horizontally blurred tmp.
        for (x in 0 until w) {
            var sr = 0; var sg = 0; var sb = 0; var sa = 0
            for (k in -radius..radius) {
                val c = tmp[k.coerceIn(0, h - 1) * w + x]
                sa += (c ushr 24) and 0xFF; sr += (c ushr 16) and 0xFF
                sg += (c ushr 8) and 0xFF; sb += c and 0xFF
            }
            for (y in 0 until h) {
                pixels[y * w + x] = ((sa / norm) shl 24) or ((sr / norm) shl 16) or
                    ((sg / norm) shl 8) or (sb / norm)
                val old = tmp[(y - radius).coerceIn(0, h - 1) * w + x]
                val added = tmp[(y + radius + 1).coerceIn(0, h - 1) * w + x]
                sa += ((added ushr 24) and 0xFF) - ((old ushr 24) and 0xFF)
                sr += ((added ushr 16) and 0xFF) - ((old ushr 16) and 0xFF)
                sg += ((added ushr 8) and 0xFF) - ((old ushr 8) and 0xFF)
                sb += (added and 0xFF) - (old and 0xFF)
            }
        }
    }

    /**
     * Pixels outside the lens radius are opaque black. Inside, offsets from the center are scaled
     * by zoom = 1/(min(scale, 0.5)*4), which is 1 at scale 0.25, after the barrel warp. They are
     * rotated by uAngle about a point uPivot px below the center and re-centered on the photo's
     * middle, and this position times uPhotoSize gives the sample position. The overlay spans the
     * lens diameter, and a 0.002-wide smoothstep darkens the rim.
     */
    private companion object {
        // AGSL：镜圈内畸变放大 + 绕枢轴旋转 + 锐/糊混合 + 视角元件叠加，圈外纯黑
        const val SHADER = """
uniform shader uPhoto;
uniform shader uPhotoSoft;
uniform shader uDecor;
uniform vec2 uSize;
uniform vec2 uCenter;
uniform float uLensScale;
uniform float uAspect;
uniform float uAspectInv;
uniform float uDistortion;
uniform float uDecorAlpha;
uniform float uAngle;
uniform float uPivot;
uniform float uBlurMix;
uniform vec2 uPhotoSize;
uniform vec2 uDecorSize;

vec2 spin(vec2 p, float deg) {
    float a = radians(deg);
    float c = cos(a);
    float s = sin(a);
    return vec2(c * p.x - s * p.y, s * p.x + c * p.y);
}

vec4 main(vec2 coord) {
    vec2 p = coord / uSize;
    vec2 ca = vec2(uCenter.x, uCenter.y * uAspect);
    vec2 uv = vec2(p.x, p.y * uAspect);
    float dist = distance(uv, ca);
    if (dist > uLensScale) {
        return vec4(0.0, 0.0, 0.0, 1.0);
    }
    vec2 d = uv - ca;
    float zoom = 1.0 / (min(uLensScale, 0.5) * 4.0);
    vec2 warped = d * (1.0 - uDistortion * dot(d, d)) * zoom;
    vec2 sn = vec2(ca.x + warped.x, (ca.y + warped.y) * uAspectInv);

    vec2 px = sn * uSize - uCenter * uSize;
    px -= vec2(0.0, uPivot);
    px = spin(px, uAngle);
    px += vec2(0.0, uPivot);
    px += uSize * 0.5;
    vec2 tex = px / uSize;

    vec2 samplePos = tex * uPhotoSize;
    vec3 sharp = uPhoto.eval(samplePos).rgb;
    vec3 blurred = uPhotoSoft.eval(samplePos).rgb;
    vec3 color = mix(sharp, blurred, uBlurMix);

    if (uDecorAlpha > 0.0001) {
        float luma = dot(color, vec3(0.2125, 0.7154, 0.0721));
        color = mix(vec3(luma), color, 1.0 + uDecorAlpha * 0.5);
        vec2 duv = vec2(
            (p.x - uCenter.x) / (2.0 * uLensScale),
            (p.y - uCenter.y) * uAspect / (2.0 * uLensScale)
        ) + vec2(0.5);
        vec4 decor = uDecor.eval(duv * uDecorSize);
        float a = decor.a * uDecorAlpha;
        color = color * (1.0 - a) + decor.rgb * uDecorAlpha;
    }
    color = mix(color, vec3(0.0), smoothstep(uLensScale - 0.002, uLensScale, dist));
    return vec4(color, 1.0);
}
"""
    }
}
