/*
 * Holds the fixed list of built-in AOD styles and indexes it by id. Each style carries a name
 * resource, form, accent color and transition. `find` resolves any id to a style through that
 * index, so callers always get a style back. `defaultRecent` names three of the ids as a starting
 * recent list.
 */
package com.alvidex.liquidglass.ui.aod

import com.alvidex.liquidglass.R

// 内置 AOD 样式目录：稳定 id 到样式（含名称资源）的映射，按 id 查找。
object AodStyleCatalog {
    /**
     * These strings are the keys `find` matches, for example a config's `styleId` in the style
     * sheet. Renaming one sends configs holding the old value to the fallback style.
     */
    const val ID_STARMOON = "aod.starmoon"
    const val ID_SAIL = "aod.sail"
    const val ID_FULLSCREEN = "aod.fullscreen"
    const val ID_HANDPAINT = "aod.handpaint"
    const val ID_TEXT = "aod.text"
    const val ID_PORTRAIT = "aod.portrait"

    /**
     * List order is the order of cards in the sheet's built-in row. Only starmoon uses the `SCENE`
     * transition.
     */
    val styles: List<AodStyle> = listOf(
        AodStyle(
            id = ID_FULLSCREEN,
            nameRes = R.string.aod_style_fullscreen,
            form = AodForm.FULL,
            accent = 0xFF8FA6C4.toInt(),
            transition = AodTransition.MASK
        ),
        AodStyle(
            id = ID_HANDPAINT,
            nameRes = R.string.aod_style_handpaint,
            form = AodForm.PARTIAL,
            accent = 0xFFE8D8B0.toInt(),
            transition = AodTransition.MASK
        ),
        AodStyle(
            id = ID_TEXT,
            nameRes = R.string.aod_style_text,
            form = AodForm.PARTIAL,
            accent = 0xFFA9D3C2.toInt(),
            transition = AodTransition.MASK
        ),
        AodStyle(
            id = ID_PORTRAIT,
            nameRes = R.string.aod_style_portrait,
            form = AodForm.PARTIAL,
            accent = 0xFFC4B4E0.toInt(),
            transition = AodTransition.MASK
        ),
        AodStyle(
            id = ID_SAIL,
            nameRes = R.string.aod_style_sail,
            form = AodForm.PARTIAL,
            accent = 0xFFC9A227.toInt(),
            transition = AodTransition.MASK
        ),
        AodStyle(
            id = ID_STARMOON,
            nameRes = R.string.aod_style_starmoon,
            form = AodForm.PARTIAL,
            accent = 0xFF9CC0FF.toInt(),
            transition = AodTransition.SCENE
        )
    )

    /**
     * `associateBy` keeps the last style for a repeated id, so ids must stay unique or an earlier
     * style becomes unreachable through `find`.
     */
    private val byId: Map<String, AodStyle> = styles.associateBy { it.id }

    // 未知 id 回退到风帆，再回退到第一个样式。
    fun find(id: String?): AodStyle =
        byId[id] ?: byId[ID_SAIL] ?: styles.first()

    /**
     * Returns the map's key set, in the same order as `styles`.
     */
    fun allIds(): Set<String> = byId.keys

    val defaultRecent: List<String> = listOf(ID_STARMOON, ID_SAIL, ID_FULLSCREEN)
}
