/*
 * Draws a liquid-glass panel with an AGSL RuntimeShader. Each pixel inside a rounded rectangle
 * samples a captured screen bitmap, optionally merged with a neighbouring rectangle through a
 * smooth-min union. Near the edge the sample is displaced inward to imitate refraction, and it is
 * blended toward a low-resolution tier for blur. Saturation, dimming, inner glow, a directional
 * highlight and a stroke are then applied. draw is the usual entry point: it maps the element's
 * screen rect into bitmap space, gets a tier shader from LowResTier, takes a pooled RuntimeShader,
 * fills it through setUniforms and paints one rect at the translated origin. setUniforms writes
 * every declared uniform except uMetaball, which create sets once per instance.
 */
package com.alvidex.liquidglass.liquidglass

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import kotlin.math.min

/**
 * 液态玻璃 RuntimeShader —— 抓屏背板采样 + 圆角边缘折射 + 低分辨率源混合模糊。
 *
 * 坐标：shader 的 coord 为元素本地坐标 (0,0)-(width,height)，调用方先把 canvas 平移到元素左上角。
 * 背板 uSource 为抓屏 bitmap，元素在其中的位置由 srcRect 给出（抓屏缩放已含在 srcRect 里）；
 * uLowRes 为 [LowResTier] 的档次图（无档次时传同一个源）。
 * metaball 变体（[create] metaball=true）与 mask 暗化内联在同一 program：形状为本元素与
 * 黏连对方圆角矩形的 smooth-min 并集。
 */
object LiquidGlassShader {

    /**
     * 每个 uniform 名须与 [setUniforms] 里的字符串一致。
     */
    private const val AGSL_SOURCE = """
        uniform shader uSource;          // 背板抓屏
        uniform shader uLowRes;          // 低分辨率背板（LowResTier 档次图）
        uniform float4 uSrcRect;         // 元素在 uSource 中的区域 l,t,r,b
        uniform float4 uLowResSrcRect;   // 元素在 uLowRes 中的区域 l,t,r,b
        uniform float2 uSize;            // 元素尺寸 px
        uniform float uCornerRadius;     // 圆角 px
        uniform float uBlurRadius;       // 模糊半径 px（元素坐标）
        uniform float uRefractionHeight; // 折射带高度 px（自边缘向内）
        uniform float uRefractionAmount; // 边缘最大位移 px
        uniform float uDepth;            // 穹顶分量 0~1
        uniform float uDispersion;       // 色散强度（0=关）
        uniform float uHighlight;        // 高光强度
        uniform float uHighlightWidth;   // 高光带宽 px
        uniform float uHighlightFalloff; // 方向衰减指数
        uniform float uHighlightFloor;   // 方向因子保底
        uniform float uHighlightInnerAtt;// 高光向内衰减
        uniform float uLightAngle;       // 光角度（弧度）
        uniform float uInnerGlow;        // 内发光
        uniform float uVibrancy;         // 饱和度倍数（1=不变）
        uniform float2 uParallax;        // 采样视差 px
        uniform float uMaskDim;          // mask 暗化 0~1
        uniform float uEdgeStroke;       // 描边强度
        uniform float uEdgeStrokeWidth;  // 描边宽度 px
        uniform float uMetaball;         // 1 = metaball 变体（create 时写入）
        uniform float4 uMetaRect;        // 黏连对方矩形（元素坐标）l,t,r,b
        uniform float uMetaCorner;       // 对方圆角 px
        uniform float uMetaK;            // smooth-min 半径 px（0=不黏连）

        float sdRoundedRect(float2 p, float2 halfSize, float r) {
            r = min(r, min(halfSize.x, halfSize.y));
            float2 q = abs(p) - halfSize + float2(r);
            return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
        }

        float smin(float a, float b, float k) {
            float h = clamp(0.5 + 0.5 * (b - a) / k, 0.0, 1.0);
            return mix(b, a, h) - k * h * (1.0 - h);
        }

        // 形状 SDF（内负外正）；metaball 时与对方并集
        float shapeSd(float2 c, float r) {
            float2 halfSize = uSize * 0.5;
            float d = sdRoundedRect(c - halfSize, halfSize, r);
            if (uMetaball > 0.5 && uMetaK > 0.0) {
                float2 mh = (uMetaRect.zw - uMetaRect.xy) * 0.5;
                if (mh.x > 0.0 && mh.y > 0.0) {
                    d = smin(d, sdRoundedRect(c - uMetaRect.xy - mh, mh, uMetaCorner), uMetaK);
                }
            }
            return d;
        }

        // 元素坐标 → 源坐标
        float2 toSrc(float2 c, float4 rect) {
            return rect.xy + (c / max(uSize, float2(1.0))) * (rect.zw - rect.xy);
        }

        // 清晰源与低分辨率源按模糊半径混合（低分辨率源做 5 点帐篷采样）
        half4 sampleGlass(float2 c) {
            c += uParallax;
            half4 sharp = uSource.eval(toSrc(c, uSrcRect));
            if (uBlurRadius < 0.5) {
                return sharp;
            }
            float s = uBlurRadius * 0.5;
            half4 blur = uLowRes.eval(toSrc(c, uLowResSrcRect)) * 0.4;
            blur += uLowRes.eval(toSrc(c + float2(s, s), uLowResSrcRect)) * 0.15;
            blur += uLowRes.eval(toSrc(c + float2(-s, s), uLowResSrcRect)) * 0.15;
            blur += uLowRes.eval(toSrc(c + float2(s, -s), uLowResSrcRect)) * 0.15;
            blur += uLowRes.eval(toSrc(c + float2(-s, -s), uLowResSrcRect)) * 0.15;
            return mix(sharp, blur, half(smoothstep(0.0, 4.0, uBlurRadius)));
        }

        half4 main(float2 coord) {
            float2 halfSize = uSize * 0.5;
            if (halfSize.x <= 1.0 || halfSize.y <= 1.0) {
                return half4(0.0);
            }
            float sd = shapeSd(coord, uCornerRadius);
            float alpha = smoothstep(0.5, -0.5, sd);
            if (alpha <= 0.0) {
                return half4(0.0);
            }
            float dIn = max(-sd, 0.0);
            // 法线取放大圆角后 SDF 的差分梯度：折射带内连续，无中轴撕裂
            float gr = min(max(uCornerRadius, uRefractionHeight), min(halfSize.x, halfSize.y));
            float2 n = float2(shapeSd(coord + float2(1.0, 0.0), gr) - shapeSd(coord - float2(1.0, 0.0), gr),
                              shapeSd(coord + float2(0.0, 1.0), gr) - shapeSd(coord - float2(0.0, 1.0), gr));
            n = length(n) > 0.0001 ? normalize(n) : float2(0.0);
            float4 glass;
            if (dIn >= uRefractionHeight) {
                glass = sampleGlass(coord);
            } else {
                // 圆弧剖面：边缘位移最大，折射带内侧归零；方向向内并叠加穹顶分量
                float x = 1.0 - dIn / max(uRefractionHeight, 1.0);
                float d = (1.0 - sqrt(1.0 - x * x)) * uRefractionAmount;
                float2 dome = (coord - halfSize) / max(halfSize, float2(1.0));
                float2 dir = n + uDepth * dome;
                dir = length(dir) > 0.0001 ? normalize(dir) : float2(0.0);
                float2 refr = -d * dir;
                if (uDispersion > 0.001) {
                    float2 disp = refr * uDispersion;
                    glass = float4(sampleGlass(coord + refr + disp).r, sampleGlass(coord + refr).g,
                                   sampleGlass(coord + refr - disp).b, 1.0);
                } else {
                    glass = sampleGlass(coord + refr);
                }
            }
            float luma = dot(glass.rgb, float3(0.213, 0.715, 0.072));
            glass.rgb = mix(float3(luma), glass.rgb, uVibrancy);
            glass.rgb *= 1.0 - clamp(uMaskDim, 0.0, 1.0);
            // 内发光：靠边提亮
            float glowW = max(uRefractionHeight, 1.0);
            glass.rgb += float3(uInnerGlow * (1.0 - smoothstep(0.0, glowW, dIn)) * 0.5);
            // 定向边缘高光：带宽内向内衰减，方向因子有保底
            float hw = max(uHighlightWidth, 1.0);
            float band = pow(1.0 - smoothstep(0.0, hw, dIn), 1.0 + max(uHighlightInnerAtt, 0.0));
            float2 lightDir = float2(cos(uLightAngle), sin(uLightAngle));
            float floorK = clamp(uHighlightFloor, 0.0, 1.0);
            float hl = floorK + (1.0 - floorK) * pow(abs(dot(n, lightDir)), uHighlightFalloff);
            glass.rgb += float3(hl * band * uHighlight);
            // 描边
            float stroke = uEdgeStroke * (1.0 - smoothstep(uEdgeStrokeWidth - 0.5, uEdgeStrokeWidth + 0.5, dIn));
            glass.rgb = mix(glass.rgb, float3(1.0), clamp(stroke, 0.0, 1.0));
            glass = clamp(glass, 0.0, 1.0);
            return half4(glass.rgb * alpha, alpha);
        }
    """

    /**
     * 玻璃参数。width/height 为元素尺寸 px，其余对应 GlassRegistry.PARAM_KEYS（见 [of]）；
     * metaRect 为黏连对方在元素坐标里的矩形，仅 metaball 变体使用。
     */
    data class Params(
        val width: Float,
        val height: Float,
        val cornerRadius: Float = 28f,
        val blurRadius: Float = 13f,
        val refractionAmount: Float = 24f,
        val refractionHeightRatio: Float = 0.25f,
        /** 大于 0 时取代按短边比例算出的折射带高度。 */
        val refractionHeightPx: Float = 0f,
        val dispersion: Float = 0.15f,
        val depth: Float = 0.72f,
        val highlight: Float = 0.56f,
        val innerGlow: Float = 0.2f,
        val vibrancy: Float = 1.54f,
        val parallaxX: Float = 0f,
        val parallaxY: Float = 0f,
        val highlightFalloff: Float = 4f,
        val highlightWidth: Float = 8f,
        val highlightFloor: Float = 0.16f,
        val highlightInnerAtt: Float = 1f,
        /** 弧度。 */
        val lightAngle: Float = 0.75f,
        val maskGlassDim: Float = 0f,
        val edgeStroke: Float = 0.25f,
        val edgeStrokeWidth: Float = 1f,
        val metaRect: RectF? = null,
        val metaCorner: Float = 0f,
        val metaK: Float = 0f,
    ) {
        /** 折射带高度 px：refractionHeightPx 优先，否则短边 × 比例。 */
        fun refractionHeight(): Float =
            if (refractionHeightPx > 0f) refractionHeightPx else min(width, height) * refractionHeightRatio

        companion object {
            /** 预设覆写（GlassRegistry.overridesFor，键见 PARAM_KEYS）盖到默认值上；null 即默认。 */
            fun of(width: Float, height: Float, cornerRadius: Float, o: Map<String, Float>?): Params {
                // Defaults come from the constructor together with the caller's width, height and
                // corner radius; a null or empty override map returns these defaults as they are.
                val d = Params(width, height, cornerRadius)
                if (o.isNullOrEmpty()) return d
                // Each key listed here replaces one field, and any other key is ignored, so size,
                // corner and meta values cannot be set from a preset. For example, {"blur_radius":
                // 0} gives blurRadius 0, and because that is below 0.5 the shader returns the
                // sharp sample.
                return d.copy(
                    blurRadius = o["blur_radius"] ?: d.blurRadius,
                    refractionAmount = o["refraction_amount"] ?: d.refractionAmount,
                    dispersion = o["dispersion"] ?: d.dispersion,
                    depth = o["depth"] ?: d.depth,
                    highlight = o["highlight"] ?: d.highlight,
                    innerGlow = o["inner_glow"] ?: d.innerGlow,
                    vibrancy = o["vibrancy"] ?: d.vibrancy,
                    parallaxX = o["parallax_x"] ?: d.parallaxX,
                    parallaxY = o["parallax_y"] ?: d.parallaxY,
                    highlightFalloff = o["highlight_falloff"] ?: d.highlightFalloff,
                    highlightWidth = o["highlight_width"] ?: d.highlightWidth,
                    highlightFloor = o["highlight_floor"] ?: d.highlightFloor,
                    highlightInnerAtt = o["highlight_inner_att"] ?: d.highlightInnerAtt,
                    lightAngle = o["light_angle"] ?: d.lightAngle,
                    refractionHeightRatio = o["refraction_height_ratio"] ?: d.refractionHeightRatio,
                    refractionHeightPx = o["refraction_height_px"] ?: d.refractionHeightPx,
                    maskGlassDim = o["mask_glass_dim"] ?: d.maskGlassDim,
                    edgeStroke = o["edge_stroke"] ?: d.edgeStroke,
                    edgeStrokeWidth = o["edge_stroke_width"] ?: d.edgeStrokeWidth,
                )
            }
        }
    }

    /** 新建 shader（API 33+）；metaball=true 为黏连变体。uniform 由 [setUniforms] 写入。 */
    fun create(metaball: Boolean = false): RuntimeShader =
        RuntimeShader(AGSL_SOURCE).apply { setFloatUniform("uMetaball", if (metaball) 1f else 0f) }

    /** 抓屏 bitmap → 背板 shader（边缘钳制，线性过滤供折射的亚像素采样）。 */
    fun createSourceBitmapShader(bitmap: Bitmap): BitmapShader =
        BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            // Linear filtering is requested only on API 33 and later; on older levels the shader
            // keeps its default filter mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) filterMode = BitmapShader.FILTER_MODE_LINEAR
        }

    /** 档次图 → 低分辨率背板 shader（线性过滤放大即模糊）。 */
    fun createLowResSourceBitmapShader(bitmap: Bitmap): BitmapShader = createSourceBitmapShader(bitmap)

    /**
     * 在 [canvas] 的 ([left], [top]) 处画一块 [params] 大小的玻璃：背板 [src] 按 [scale] 缩小，
     * 元素的屏幕矩形 [screen] 换算成它在背板里的区域；低分辨率档次取自 [LowResTier]。
     */
    fun draw(canvas: Canvas, src: Bitmap, scale: Float, screen: RectF, left: Float, top: Float, params: Params, metaball: Boolean = false) {
        // The capture is scaled, so the element's screen rect is multiplied by scale: scale 0.5
        // with screen (100,200,300,260) gives srcRect (50,100,150,130).
        val srcRect = RectF(screen.left * scale, screen.top * scale, screen.right * scale, screen.bottom * scale)
        // Tier images for this bitmap are prepared before a tier is chosen from the blur radius.
        LowResTier.prebuild(src)
        val low = LowResTier.tierShaderOf(src, srcRect, LowResTier.tierOf(params.blurRadius))
        val source = createSourceBitmapShader(src)
        // The instance may come from a pool, so every per-element value it holds is rewritten by
        // setUniforms below before drawing.
        val shader = ShaderInstancePool.pollOrCreate(metaball)
        // When no tier shader is available, the sharp source and srcRect are passed for both
        // inputs, so the blur taps sample the full-resolution capture instead.
        setUniforms(shader, params, source, low?.shader ?: source, srcRect, low?.lowResSrcRect ?: srcRect)
        val save = canvas.save()
        try {
            // The shader works in element-local coordinates from (0,0), so the canvas is moved to
            // the element's corner; restoreToCount in finally undoes the translate even if drawing
            // throws.
            canvas.translate(left, top)
            canvas.drawRect(0f, 0f, params.width, params.height, Paint().apply { this.shader = shader })
        } finally {
            canvas.restoreToCount(save)
        }
    }

    /**
     * 写入全部 uniform 与两个输入 shader。srcRect / lowResSrcRect 为元素在两张源图里的区域。
     */
    fun setUniforms(
        shader: RuntimeShader,
        params: Params,
        source: BitmapShader,
        lowResSource: BitmapShader,
        srcRect: RectF,
        lowResSrcRect: RectF,
    ) {
        val p = params
        // Both inputs are rebound on every call, so the shader always samples the bitmaps passed
        // here.
        shader.setInputShader("uSource", source)
        shader.setInputShader("uLowRes", lowResSource)
        shader.setFloatUniform("uSrcRect", srcRect.left, srcRect.top, srcRect.right, srcRect.bottom)
        shader.setFloatUniform("uLowResSrcRect", lowResSrcRect.left, lowResSrcRect.top, lowResSrcRect.right, lowResSrcRect.bottom)
        // The shader returns transparent when either half-size is 1 px or less, so an element 2 px
        // or smaller in a dimension draws nothing. Its output is premultiplied by an edge alpha
        // that ramps over about one pixel around the boundary.
        shader.setFloatUniform("uSize", p.width, p.height)
        // The radius is clamped to half the short side: a 40×100 element asking for 28 gets 20,
        // which makes its short ends fully round.
        shader.setFloatUniform("uCornerRadius", p.cornerRadius.coerceIn(0f, min(p.width, p.height) / 2f))
        // Below 0.5 px the low-res input is never sampled. From 0 to 4 px the sharp and blurred
        // samples are blended by smoothstep, and from 4 px on only the five-tap blur is used, with
        // the taps spaced half the radius apart diagonally.
        shader.setFloatUniform("uBlurRadius", p.blurRadius.coerceAtLeast(0f))
        // With refractionHeightPx 0, a 200×80 element gets 0.25 × 80 = 20 px. Inside this band the
        // sample moves inward by (1 − sqrt(1 − x²)) × refractionAmount, where x runs from 1 at the
        // edge to 0 at the band's inner side; deeper pixels are not displaced.
        shader.setFloatUniform("uRefractionHeight", p.refractionHeight().coerceAtLeast(0f))
        shader.setFloatUniform("uRefractionAmount", p.refractionAmount)
        // Depth adds the outward vector from the centre to the edge normal before normalising, so
        // at 0 the displacement follows only the normal.
        shader.setFloatUniform("uDepth", p.depth)
        // Above 0.001, red, green and blue are sampled separately: red moves further along the
        // refraction offset and blue less. This happens only inside the refraction band.
        shader.setFloatUniform("uDispersion", p.dispersion)
        // The highlight is (floor + (1 − floor) × |n·light|^falloff) × band × strength. band fades
        // from 1 at the edge to 0 at highlightWidth px inward and is raised to 1 + innerAtt, so
        // with floor 0.16 an edge perpendicular to the light still gets 16% of the peak.
        shader.setFloatUniform("uHighlight", p.highlight)
        shader.setFloatUniform("uHighlightWidth", p.highlightWidth)
        shader.setFloatUniform("uHighlightFalloff", p.highlightFalloff)
        shader.setFloatUniform("uHighlightFloor", p.highlightFloor)
        shader.setFloatUniform("uHighlightInnerAtt", p.highlightInnerAtt)
        shader.setFloatUniform("uLightAngle", p.lightAngle)
        // The inner glow adds white of up to half of innerGlow at the edge, fading to zero across
        // the refraction band height.
        shader.setFloatUniform("uInnerGlow", p.innerGlow)
        // Colour is mixed from its luminance grey toward itself: 1 leaves it unchanged, 0 gives
        // greyscale, and values above 1 push saturation past the original.
        shader.setFloatUniform("uVibrancy", p.vibrancy)
        shader.setFloatUniform("uParallax", p.parallaxX, p.parallaxY)
        // Colour is multiplied by 1 − dim after clamping, so values outside 0..1 act as 0 or 1.
        shader.setFloatUniform("uMaskDim", p.maskGlassDim)
        shader.setFloatUniform("uEdgeStroke", p.edgeStroke)
        // Pixels closer to the edge than about edgeStrokeWidth px are blended toward white by
        // edgeStroke, with a 1 px soft falloff.
        shader.setFloatUniform("uEdgeStrokeWidth", p.edgeStrokeWidth)
        // Without a metaRect an empty rect is sent and uMetaK is forced to 0, so even the metaball
        // variant skips the union; the union also needs a rect with positive width and height.
        val m = p.metaRect ?: RectF()
        shader.setFloatUniform("uMetaRect", m.left, m.top, m.right, m.bottom)
        shader.setFloatUniform("uMetaCorner", p.metaCorner)
        // The two distance fields blend wherever they differ by less than k px, so shapes closer
        // than that merge with a fillet.
        shader.setFloatUniform("uMetaK", if (p.metaRect == null) 0f else p.metaK)
    }
}
