package com.alvidex.liquidglass.ui.aod

import androidx.annotation.ColorInt
import androidx.annotation.StringRes

/** One selectable AOD style. */
data class AodStyle(
    val id: String,
    @StringRes val nameRes: Int,
    val form: AodForm,
    @ColorInt val accent: Int,
    val transition: AodTransition = AodTransition.MASK,
    /** Mask transition center; defaults to the middle. */
    val maskCenterX: Float = 0.5f,
    val maskCenterY: Float = 0.5f,
)
