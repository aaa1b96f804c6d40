/*
 * Builds and shows a Material bottom sheet that offers two horizontally scrolling rows of cards,
 * recent configs and built-in template styles, followed by an import button. The caller passes the
 * data and three callbacks, then calls `show`, which assembles the whole view tree and a new
 * dialog each time. Every card and button runs its callback first and then dismisses the dialog.
 * The header and card click handlers reach the dialog through the `dialog` field, which `show`
 * sets before building them. Colors and density are read once, when the object is constructed.
 */
package com.alvidex.liquidglass.ui.aod

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.alvidex.liquidglass.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

// 作用：底部抽屉，分“最近使用”（已有配置，可一键套用）与“内置样式”（模板）。
class AodStyleSheet(
    private val context: Context,
    private val recentConfigs: List<AodConfig>,
    private val selectedConfigId: String?,
    private val onPickConfig: (AodConfig) -> Unit,
    private val onPickTemplate: (AodStyle) -> Unit,
    private val onImport: () -> Unit
) {
    /**
     * `dp` keeps the fraction, while `dpi` truncates toward zero. At density 2.75, `dpi(38f)`
     * gives 104 (from 104.5) and `dpi(1.5f)` gives 4 (from 4.125).
     */
    private val density = context.resources.displayMetrics.density
    private fun dp(v: Float): Float = v * density
    private fun dpi(v: Float): Int = (v * density).toInt()

    /**
     * These are resolved once from the given context, at construction rather than on each `show`.
     */
    private val plate600 = context.getColor(R.color.lg_plate_600)
    private val seam = context.getColor(R.color.lg_seam)
    private val seamHi = context.getColor(R.color.lg_seam_hi)
    private val ink100 = context.getColor(R.color.lg_ink_100)
    private val ink300 = context.getColor(R.color.lg_ink_300)
    private val ink400 = context.getColor(R.color.lg_ink_400)
    private val brass = context.getColor(R.color.lg_brass)
    private val blued = context.getColor(R.color.lg_blued)

    /**
     * Null until `show` runs. Each `show` replaces it, so the close button and card handlers act
     * on the latest dialog.
     */
    private var dialog: BottomSheetDialog? = null

    fun show() {
        val d = BottomSheetDialog(context)
        dialog = d

        // The scroll view is the sheet's root content. Its height wraps its content, so a short
        // sheet does not fill the screen.
        val scroll = NestedScrollView(context).apply {
            isFillViewport = false
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // 圆角和实底挂在 ScrollView 上，而不是外层 LinearLayout 上。
            background = GradientDrawable().apply {
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top two corners are rounded by 22dp.
                cornerRadii = floatArrayOf(
                    dp(22f), dp(22f), dp(22f), dp(22f), 0f, 0f, 0f, 0f
                )
                setColor(context.getColor(R.color.lg_plate_700))
            }
        }
        // The container paints its own `bg_aod_sheet` drawable above the scroll view's solid
        // rounded base.
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_aod_sheet)
            setPadding(0, dpi(8f), 0, dpi(20f))
        }
        // `NestedScrollView` accepts a single direct child, so every row below goes into this
        // container.
        scroll.addView(container)

        // 抽屉把手，只作视觉的提示，不响应点击（拖动由 BottomSheetBehavior 处理）。
        container.addView(View(context).apply {
            setBackgroundResource(R.drawable.bg_aod_grip)
        }, LinearLayout.LayoutParams(dpi(38f), dpi(4f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dpi(2f)
            bottomMargin = dpi(10f)
        })

        // 头部：kicker + 标题 + 副标题，右上角一个“关闭”按钮。
        container.addView(
            buildHeader(),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Rows appear top to bottom in the order they are added.
        container.addView(groupTitle(context.getString(R.string.settings_aod_recent)))
        container.addView(buildRecent())

        container.addView(groupTitle(context.getString(R.string.settings_aod_builtin)))
        container.addView(buildBuiltin())

        // 底部入口：导入外部样式文件。
        // 一个整宽的按钮，收在样式陈列之后，点击先发起导入再关闭抽屉。
        val importButton = TextView(context).apply {
            text = context.getString(R.string.settings_aod_import)
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(ink300)
            setBackgroundResource(R.drawable.bg_aod_import)
            isClickable = true
            isFocusable = true
            setOnClickListener {
                onImport()
                d.dismiss()
            }
        }
        container.addView(importButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dpi(46f)
        ).apply {
            leftMargin = dpi(16f)
            rightMargin = dpi(16f)
            topMargin = dpi(8f)
        })

        // The content must be set before `show`, because the show listener looks up the sheet's
        // container view.
        d.setContentView(scroll)

        // 弹出时直接进入 EXPANDED，而不是默认的 COLLAPSED。
        d.setOnShowListener {
            // design_bottom_sheet 自带背景，会盖住我们自己画的圆角底；这里清掉。
            d.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)
            d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // 跳过 COLLAPSED 停靠点，向下拖动直接关闭。
            d.behavior.skipCollapsed = true
        }

        // Display happens only here. Every view and listener above is already attached.
        d.show()
    }

    /**
     * The title column takes weight 1, so it fills whatever width the fixed 30dp close button
     * leaves. Top gravity lines the button up with the kicker line.
     */
    private fun buildHeader(): View {
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setPadding(dpi(16f), 0, dpi(16f), dpi(10f))
        }
        val titles = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width together with weight 1 is what lets the column share the row's width
            // instead of wrapping its text.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        titles.addView(TextView(context).apply {
            text = context.getString(R.string.settings_aod_sheet_kicker)
            textSize = 11f
            letterSpacing = 0.12f
            setTextColor(ink400)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
        titles.addView(TextView(context).apply {
            text = context.getString(R.string.settings_aod_sheet_title)
            textSize = 19f
            setTextColor(ink100)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, dpi(4f), 0, 0)
        })
        titles.addView(TextView(context).apply {
            text = context.getString(R.string.settings_aod_sheet_desc)
            textSize = 12f
            letterSpacing = 0.01f
            setTextColor(ink400)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setPadding(0, dpi(6f), 0, 0)
        })
        header.addView(titles)

        // 关闭按钮：收起抽屉但不套用。
        header.addView(TextView(context).apply {
            // The glyph is plain text, and the content description supplies the spoken label for
            // accessibility.
            text = "×"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(ink300)
            setBackgroundResource(R.drawable.bg_aod_close)
            contentDescription = context.getString(R.string.settings_aod_sheet_close)
            isClickable = true
            isFocusable = true
            setOnClickListener { dialog?.dismiss() }
        }, LinearLayout.LayoutParams(dpi(30f), dpi(30f)))
        return header
    }

    /**
     * An empty list shows a hint line instead of a row. Each config's thumbnail comes from `find`,
     * so an unknown `styleId` shows the sail style. A card is highlighted when its config id
     * equals `selectedConfigId`.
     */
    private fun buildRecent(): View {
        if (recentConfigs.isEmpty()) {
            return TextView(context).apply {
                text = context.getString(R.string.settings_aod_sheet_recent_empty)
                textSize = 12f
                setTextColor(ink400)
                setPadding(dpi(16f), dpi(2f), dpi(16f), dpi(8f))
            }
        }
        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpi(16f), 0, dpi(16f), dpi(4f))
        }
        for (config in recentConfigs) {
            val style = AodStyleCatalog.find(config.styleId)
            inner.addView(
                card(style, config.name, config.id == selectedConfigId) {
                    onPickConfig(config)
                    dialog?.dismiss()
                }
            )
        }
        return horizontal(inner)
    }

    /**
     * All catalog styles appear in list order, none highlighted, each labelled from its name
     * resource.
     */
    private fun buildBuiltin(): View {
        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpi(16f), 0, dpi(16f), dpi(4f))
        }
        for (style in AodStyleCatalog.styles) {
            inner.addView(
                card(style, context.getString(style.nameRes), false) {
                    onPickTemplate(style)
                    dialog?.dismiss()
                }
            )
        }
        return horizontal(inner)
    }

    /** 把一行卡片包进横向滚动容器，超过抽屉宽度时可左右滑动。 */
    private fun horizontal(inner: LinearLayout): View =
        HorizontalScrollView(context).apply {
            // The scroll bar is hidden, so the only way to reveal more cards is to swipe the row
            // itself.
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(inner)
        }

    /** 列表项：100dp 预览 + 名称，整卡可点；当前选中加描边高亮。 */
    private fun card(
        style: AodStyle,
        label: String,
        selected: Boolean,
        onClick: () -> Unit
    ): View {
        // Each card takes 88dp plus a 10dp right margin. Six built-in cards therefore need 16 +
        // 6×98 + 16 = 620dp of row, and the row scrolls when that exceeds the sheet width.
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpi(6f), dpi(6f), dpi(6f), dpi(6f))
            background = cardBackground(selected)
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(dpi(88f), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = dpi(10f)
            }
            setOnClickListener { onClick() }
        }
        // The thumbnail is 100dp tall and as wide as the card minus 6dp padding on each side: 88 −
        // 12 = 76dp.
        card.addView(
            AodStyleThumbView(context).apply { setStyle(style) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpi(100f))
        )
        card.addView(TextView(context).apply {
            text = label
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(ink100)
            // One line with an end ellipsis keeps long config names from making some cards taller
            // than others.
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dpi(2f), dpi(8f), dpi(2f), dpi(2f))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return card
    }

    /**
     * The fills are ARGB values with alpha 0x26 (about 15%) when selected and 0x14 (about 8%)
     * otherwise. Because `dpi` truncates, the 1.5dp and 1dp strokes are both 1px at density 1, and
     * 3px versus 2px at density 2.
     */
    private fun cardBackground(selected: Boolean): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(16f)
            setColor(if (selected) 0x263E6FD1 else 0x14FFFFFF)
            setStroke(
                dpi(if (selected) 1.5f else 1f),
                if (selected) blued else 0x14FFFFFF
            )
        }

    /**
     * The 16dp top padding is what separates each group from the row above it.
     */
    private fun groupTitle(text: String): TextView =
        TextView(context).apply {
            this.text = text
            textSize = 12f
            letterSpacing = 0.06f
            setTextColor(ink400)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dpi(16f), dpi(16f), dpi(16f), dpi(8f))
        }
}
