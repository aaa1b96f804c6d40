/*
 * Builds an Android RenderEffect from an AGSL runtime shader that refracts the content drawn
 * beneath a node, tints it with edge dispersion and a saturation boost, clips it to a rounded or
 * conic-cornered shape, and adds a direction-weighted edge highlight. Style constants are written
 * once per shader as uniforms. Size-dependent uniforms are derived from width, height and corner
 * radius. The one-shot factory returns a bare effect. The Instance path keeps the shader so that
 * later size changes can rewrite those uniforms and build a new effect.
 */
package com.alvidex.liquidglass.hook

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import kotlin.math.abs
import kotlin.math.min

/**
 * AppGlass 折射 RuntimeShader —— 背板采样 + 折射 + 色散 + 定向边缘高光。
 *
 * 作为 [android.graphics.RenderEffect] 挂到目标节点，uBackdrop 为节点下方已绘内容（由 GPU 采样）。
 *
 * 采样以位移后坐标为准；位移后超出节点边界时回退贴边钳制。
 */
object AppGlassBackdropShader {
    /**
     * In update, width and height each count as unchanged while they differ from the last applied
     * values by under 2 px, so 100→101 is ignored and 100→102 refreshes.
     */
    private const val SIZE_EPSILON_PX = 2f
    /**
     * A corner radius change counts only at 1 px or more; a refresh happens when any of the three
     * values crosses its threshold.
     */
    private const val CORNER_EPSILON_PX = 1f

    /**
     * Example: a short side of 100 gives 12 px; 30 gives 3.6, raised to 6; 400 gives 48, lowered
     * to 32.
     */
    private const val REFRACTION_SCALE = 0.12f     // refractionAmount = min·scale，钳在 [MIN, MAX]
    private const val REFRACTION_MIN_PX = 6f
    private const val REFRACTION_MAX_PX = 32f
    /**
     * Sent as uCornerWeight; in sdBezierDistance it places the inner bezier control points at
     * cc·weight·0.5 along each corner leg.
     */
    private const val CORNER_WEIGHT = 1.3968f       // CONIC 角权重
    /**
     * Added as uDepth times the radial dome direction to the edge-field vector, tilting the
     * refraction normal toward the centre-to-pixel direction.
     */
    private const val DEPTH = 0.72f
    /**
     * Per pixel this is scaled by x·y/(halfW·halfH), so it is zero on both axes and reaches ±0.15
     * at the corners. Red samples at +disp and blue at −disp. Values at or below 0.001 switch to a
     * single sample.
     */
    private const val DISPERSION = 0.15f            // 边缘色散强度
    /**
     * mix(luma, rgb, 1.54) pushes each channel away from gray. A channel of 0.6 with luma 0.5
     * becomes 0.5 + 1.54·0.1 = 0.654 before the final clamp.
     */
    private const val VIBRANCY = 1.54f              // 饱和度倍数
    /**
     * Added to rgb as hl·band·0.56, so the brightest highlight lifts a channel by 0.56 before
     * clamping.
     */
    private const val HIGHLIGHT = 0.56f
    /**
     * The band centre sits max(8·0.5, 2) = 4 px inside the edge and fades to zero 8 px from that
     * centre.
     */
    private const val HIGHLIGHT_WIDTH_PX = 8f
    /**
     * The gradient-to-light dot product is raised to this power. Edges facing the light get
     * near-full weight, and the weight falls off steeply as the angle grows.
     */
    private const val HIGHLIGHT_FALLOFF = 4f        // 方向衰减指数 pow(|gn·d|,p)
    /**
     * Blended as hl = floor + (1 − floor)·dirDot, so an edge perpendicular to the light still gets
     * 0.16 of the highlight.
     */
    private const val HIGHLIGHT_FLOOR = 0.16f       // 方向因子保底（弧线高光不归零）
    /**
     * The shader turns this into the unit vector (cos 0.75, sin 0.75) in the node's pixel
     * coordinates.
     */
    private const val LIGHT_ANGLE_RAD = 0.75f       // 光角度（弧度）
    /**
     * Pixels at least uRefractionHeight inside the edge sample the backdrop unshifted. Closer
     * pixels are displaced by circleMap(1 − depth/height)·amount. For a 200×100 node (height 50,
     * amount 12), a pixel 10 px inside gets 1 − √(1 − 0.8²) = 0.4, so 4.8 px. The displacement
     * moves against the blended normal and shrinks to zero where gradRefract's magnitude cancels.
     * It is capped at the short half-size. Samples are clamped inside the node, and the result is
     * feathered over 2 px at the shape edge.
     */
    private const val AGSL = """
        uniform shader uBackdrop;        // 背板：节点下方已绘内容（每帧 GPU 自动喂入）
        uniform float2 uSize;            // 元素尺寸 px
        uniform float uCornerRadius;     // SDF 圆角半径 px
        uniform float uCornerIsConic;    // 本体角 CONIC 开关（1=贝塞尔 squircle）
        uniform float uCornerWeight;     // CONIC 角权重
        uniform float uRefractionHeight; // 折射区高度 px（自边缘向内）
        uniform float uRefractionAmount; // 折射强度 px（边缘最大位移）
        uniform float uDepth;            // 穹顶深度分量 0~1
        uniform float uDispersion;       // 色散强度（0=关）
        uniform float uHighlight;        // 高光强度
        uniform float uHighlightWidth;   // 高光带宽 px
        uniform float uHighlightFalloff; // 方向衰减指数
        uniform float uHighlightFloor;   // 方向因子保底（弧线高光不归零）
        uniform float uVibrancy;         // 饱和度倍数（1=不变）
        uniform float uLightAngle;       // 光角度（弧度）

        float sdRoundedRect(float2 coord, float2 halfSize, float radius) {
            float2 cornerCoord = abs(coord) - (halfSize - float2(radius));
            float outside = length(max(cornerCoord, 0.0)) - radius;
            float inside = min(max(cornerCoord.x, cornerCoord.y), 0.0);
            return outside + inside;
        }

        // 归一化 SDF 梯度：边缘/角部精确法线，内部按进入深度平滑过渡到径向（全定义域连续）
        float2 gradSdRoundedRect(float2 coord, float2 halfSize, float radius) {
            float2 a = abs(coord);
            float2 cornerCoord = a - (halfSize - float2(radius));
            float2 dirEdge = normalize(max(cornerCoord, 0.0) + float2(0.0001));
            float2 dirInner = normalize(a + float2(0.0001));
            float depth = sdRoundedRect(coord, halfSize, radius);
            float t = smoothstep(-max(radius, 1.0) * 0.5, 0.0, depth);
            return sign(coord) * normalize(mix(dirInner, dirEdge, t));
        }

        // 折射方向场：三边界特征（上/下直边、左/右直边、角弧）幂律 soft-min 加权，
        // 返回幅值 = 方向可信度（medial axis 处相消归零 → 位移同步归零，无撕裂）
        float2 gradRefract(float2 coord, float2 halfSize, float radius) {
            float2 a = abs(coord);
            float2 c = halfSize - float2(radius);
            float2 q = a - c;
            float dy = (a.x > c.x) ? length(float2(q.x, a.y - halfSize.y)) : (halfSize.y - a.y);
            float dx = (a.y > c.y) ? length(float2(a.x - halfSize.x, q.y)) : (halfSize.x - a.x);
            float dc = length(q);
            float k = 3.0;
            float ty = max(dy, 0.0) + k;
            float tx = max(dx, 0.0) + k;
            float ta = abs(dc - radius) + k;
            bool arcValid = (q.x >= 0.0 && q.y >= 0.0 && dc > 0.0001);
            float tmin = min(ty, tx);
            if (arcValid && ta < tmin) {
                tmin = ta;
            }
            float sy = tmin / ty;
            float wy = sy * sy * sy;
            float sx = tmin / tx;
            float wx = sx * sx * sx;
            float wa = 0.0;
            if (arcValid) {
                float fade = smoothstep(0.0, max(radius, 1.0) * 0.5, dc);
                float sav = tmin / ta;
                wa = fade * sav * sav * sav;
            }
            float2 v = float2(wx, wy);
            if (wa > 0.0) {
                v += wa * (q / dc);
            }
            float z = max(wy + wx + wa, 1e-4);
            return sign(coord) * (v / z);
        }

        float cubicBezierDistance(float2 p, float2 p0, float2 p1, float2 p2, float2 p3) {
            float2 c0 = p0;
            float2 c1 = 3.0 * (p1 - p0);
            float2 c2 = 3.0 * (p2 - 2.0 * p1 + p0);
            float2 c3 = p3 - 3.0 * p2 + 3.0 * p1 - p0;
            float t = 0.5;
            for (int i = 0; i < 6; i++) {
                float2 Bt   = ((c3 * t + c2) * t + c1) * t + c0;
                float2 dBt  = (3.0 * c3 * t + 2.0 * c2) * t + c1;
                float2 ddBt = 6.0 * c3 * t + 2.0 * c2;
                float2 r    = Bt - p;
                float f1 = dot(dBt, r);
                float f2 = dot(ddBt, r) + dot(dBt, dBt);
                float denom = max(f2, 1e-4);
                t = clamp(t - f1 / denom, 0.0, 1.0);
            }
            float2 Bt = ((c3 * t + c2) * t + c1) * t + c0;
            float2 re = Bt - p;
            float2 tangent = (3.0 * c3 * t + 2.0 * c2) * t + c1;
            float2 normal = float2(-tangent.y, tangent.x);
            float2 normalizedNormal = normalize(normal);
            float dis = length(re);
            return dot(re, normalizedNormal) > 0.0 ? dis : -dis;
        }

        float sdBezierDistance(float2 p, float2 b, float corner, float weight) {
            float sdf = 0.0;
            float cc = corner;
            if (any(lessThanEqual(abs(p), b - cc))) {
                sdf = sdRoundedRect(p, b, cc);
            } else {
                float point = max(cc * weight * 0.5, 0.001);
                sdf = cubicBezierDistance(
                    abs(p) - b + cc,
                    float2(cc, 0.0), float2(cc, point), float2(point, cc), float2(0.0, cc));
            }
            return sdf;
        }

        float circleMap(float x) {
            return 1.0 - sqrt(1.0 - x * x);
        }

        // 背板采样：越出节点边界回退贴边钳制（防背板裁在节点边界时环带采到透明露黑）
        half4 sampleBackdrop(float2 c) {
            float2 lim = max(uSize - float2(1.0), float2(0.0));
            return uBackdrop.eval(clamp(c, float2(0.0), lim));
        }

        half4 main(float2 coord) {
            float2 halfSize = uSize * 0.5;
            if (halfSize.x <= 1.0 || halfSize.y <= 1.0) {
                return half4(0.0);
            }
            float2 centeredCoord = coord - halfSize;
            float radius = uCornerRadius;
            // SDF：CONIC squircle + 短边退化守卫（cc 超短边一半时 bezier 向内啃 → 退化胶囊）
            float sdRaw = sdRoundedRect(centeredCoord, halfSize, radius);
            if (uCornerIsConic > 0.5) {
                float cc = 1.5 * radius;
                float minHalf = min(halfSize.x, halfSize.y);
                if (cc >= minHalf) {
                    sdRaw = sdRoundedRect(centeredCoord, halfSize, minHalf);
                } else {
                    float sdConic = sdBezierDistance(centeredCoord, halfSize, cc, uCornerWeight);
                    sdRaw = mix(sdRaw, sdConic, 1.0);
                }
            }
            float gradRadius = min(radius * 1.5, min(halfSize.x, halfSize.y));
            float sd = min(sdRaw, 0.0);
            float4 glass;
            if (-sdRaw >= uRefractionHeight) {
                glass = float4(sampleBackdrop(coord));
            } else {
                float d = circleMap(1.0 - -sd / max(uRefractionHeight, 1.0)) * uRefractionAmount;
                float2 nBlend = gradRefract(centeredCoord, halfSize, gradRadius);
                float2 dome = centeredCoord / max(halfSize * halfSize, float2(0.0001));
                float2 domeN = float2(0.0);
                if (length(centeredCoord) > 0.0001) {
                    domeN = dome / length(dome);
                }
                float2 gradCombined = nBlend + uDepth * domeN;
                float2 n = float2(0.0);
                if (length(gradCombined) > 0.0001) {
                    n = gradCombined / length(gradCombined);
                }
                float2 refrVec = -d * n * length(nBlend);
                float dispCap = min(halfSize.x, halfSize.y);
                float dispMag = length(refrVec);
                if (dispMag > dispCap && dispMag > 0.0001) {
                    refrVec *= dispCap / dispMag;
                }
                float2 refractedCoord = coord + refrVec;
                if (uDispersion > 0.001) {
                    // 3 通道差分色散（主干 7 通道对按钮尺度过重；角区最强、轴上为 0）
                    float dispersionIntensity =
                        uDispersion * ((centeredCoord.x * centeredCoord.y) / (halfSize.x * halfSize.y));
                    float2 disp = refrVec * dispersionIntensity;
                    half4 rS = sampleBackdrop(refractedCoord + disp);
                    half4 gS = sampleBackdrop(refractedCoord);
                    half4 bS = sampleBackdrop(refractedCoord - disp);
                    glass = half4(rS.r, gS.g, bS.b, (rS.a + gS.a + bS.a) / 3.0);
                } else {
                    glass = sampleBackdrop(refractedCoord);
                }
            }
            // vibrancy（饱和度提升）
            float luma = dot(glass.rgb, float3(0.213, 0.715, 0.072));
            glass.rgb = mix(float3(luma), glass.rgb, uVibrancy);
            // 圆角外裁剪（2px 羽化对齐系统 shape）
            float shapeAlpha = smoothstep(0.0, -2.0, sdRaw);
            glass *= shapeAlpha;
            // 定向边缘高光：带中心内侧偏移（不跨边界）+ 方向 floor（弧线不归零）
            float hw = max(uHighlightWidth, 1.0);
            float bandCenter = max(hw * 0.5, 2.0);
            float dIn = -sdRaw;
            float band = 1.0 - smoothstep(0.0, hw, abs(dIn - bandCenter));
            float2 sdfGrad = gradSdRoundedRect(centeredCoord, halfSize, gradRadius);
            float2 lightDir = float2(cos(uLightAngle), sin(uLightAngle));
            float floorK = clamp(uHighlightFloor, 0.0, 1.0);
            float dirDot = pow(abs(dot(sdfGrad, lightDir)), uHighlightFalloff);
            float hl = floorK + (1.0 - floorK) * dirDot;
            glass.rgb += float3(hl * band * uHighlight);
            return half4(clamp(glass, 0.0, 1.0));
        }
    """

    /** 创建折射 RenderEffect；API 33 以下或尺寸不大于 1 时返回 null。 */
    fun createEffect(width: Int, height: Int, cornerRadius: Float, cornerIsConic: Boolean): RenderEffect? {
        // RuntimeShader and runtime-shader effects exist only from API 33. Widths or heights of 0
        // or 1 also return null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || width <= 1 || height <= 1) return null
        val shader = RuntimeShader(AGSL)
        // Every uniform is written before the effect is created, so the effect is built with the
        // complete parameter set.
        applyStaticUniforms(shader, cornerIsConic)
        applySizeUniforms(shader, width, height, cornerRadius)
        // uBackdrop names the shader's child input, which the effect binds to the content beneath
        // the node.
        return RenderEffect.createRuntimeShaderEffect(shader, "uBackdrop")
    }

    /** 创建可随尺寸更新 uniform 的 [Instance]；API 33 以下或尺寸不大于 1 时返回 null。 */
    fun createInstance(width: Int, height: Int, cornerRadius: Float, cornerIsConic: Boolean): Instance? {
        // Same guards as createEffect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || width <= 1 || height <= 1) return null
        val shader = RuntimeShader(AGSL)
        applyStaticUniforms(shader, cornerIsConic)
        applySizeUniforms(shader, width, height, cornerRadius)
        // The instance starts with the creation size and radius as its comparison baseline.
        return Instance(shader, RenderEffect.createRuntimeShaderEffect(shader, "uBackdrop"), width, height, cornerRadius)
    }

    /**
     * Writes the conic flag and style constants only. The Instance path never writes these again,
     * so they hold for the shader's lifetime.
     */
    private fun applyStaticUniforms(shader: RuntimeShader, cornerIsConic: Boolean) {
        shader.setFloatUniform("uCornerIsConic", if (cornerIsConic) 1f else 0f)
        shader.setFloatUniform("uCornerWeight", CORNER_WEIGHT)
        shader.setFloatUniform("uDepth", DEPTH)
        shader.setFloatUniform("uDispersion", DISPERSION)
        shader.setFloatUniform("uHighlight", HIGHLIGHT)
        shader.setFloatUniform("uHighlightWidth", HIGHLIGHT_WIDTH_PX)
        shader.setFloatUniform("uHighlightFalloff", HIGHLIGHT_FALLOFF)
        shader.setFloatUniform("uHighlightFloor", HIGHLIGHT_FLOOR)
        shader.setFloatUniform("uVibrancy", VIBRANCY)
        shader.setFloatUniform("uLightAngle", LIGHT_ANGLE_RAD)
    }

    /**
     * Everything here depends on the short side, so a 300×120 node derives all of its values from
     * 120.
     */
    private fun applySizeUniforms(shader: RuntimeShader, width: Int, height: Int, cornerRadius: Float) {
        val short = min(width, height)
        // Given in pixels, in the same space as the shader's coord, which main centres by halving
        // uSize.
        shader.setFloatUniform("uSize", width.toFloat(), height.toFloat())
        // The radius is kept within 0..half the short side. In conic mode the shader falls back to a
        // plain rounded rect with a radius of half the short side once 1.5 times the radius reaches it.
        shader.setFloatUniform("uCornerRadius", cornerRadius.coerceIn(0f, short * 0.5f))
        // Half the short side lets the refraction band reach the centre line of the short axis. A
        // 200×100 node refracts everything within 50 px of its edge.
        shader.setFloatUniform("uRefractionHeight", short * 0.5f)
        // For a 200×100 node: 100·0.12 = 12 px, inside [6, 32], so kept as is.
        shader.setFloatUniform("uRefractionAmount", (short * REFRACTION_SCALE).coerceIn(REFRACTION_MIN_PX, REFRACTION_MAX_PX))
    }

    /**
     * Owns one shader for its lifetime. lastW, lastH and lastCorner record the values last written
     * to the shader, not the latest ones requested. Small changes below the thresholds therefore
     * add up until their total difference from the recorded values crosses a threshold.
     */
    class Instance(
        private val shader: RuntimeShader,
        effect: RenderEffect,
        private var lastW: Int,
        private var lastH: Int,
        private var lastCorner: Float
    ) {
        /** 当前 effect：RenderEffect 建成时拷走 uniform，刷新后须重建并重新施加。 */
        var effect: RenderEffect = effect
            /**
             * Only update replaces it. After update returns true, a caller still holding the old
             * effect keeps the old uniforms until it reads this property again.
             */
            private set

        /** 尺寸或圆角变化超过阈值时刷新尺寸相关 uniform 并重建 [effect]，返回是否已刷新。 */
        fun update(width: Int, height: Int, cornerRadius: Float): Boolean {
            // Width and height are Int differences compared against 2f, so a 1 px change is
            // skipped and a 2 px change refreshes.
            if (abs(width - lastW) < SIZE_EPSILON_PX && abs(height - lastH) < SIZE_EPSILON_PX &&
                abs(cornerRadius - lastCorner) < CORNER_EPSILON_PX
            ) {
                // Nothing is written or rebuilt, and the current effect stays valid.
                return false
            }
            // Only size-dependent uniforms are rewritten on the same shader. The conic flag and
            // style constants stay as set at creation; the effect is built anew to carry them.
            applySizeUniforms(shader, width, height, cornerRadius)
            // The new effect comes from the same shader, which now carries the rewritten size
            // uniforms.
            effect = RenderEffect.createRuntimeShaderEffect(shader, "uBackdrop")
            // The baseline moves only after a refresh, so later comparisons measure against the
            // applied values.
            lastW = width
            lastH = height
            lastCorner = cornerRadius
            // True tells the caller that effect is a new object and must be applied again to the
            // node.
            return true
        }
    }
}
