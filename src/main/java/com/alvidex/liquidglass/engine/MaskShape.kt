package com.alvidex.liquidglass.engine

/** The shape of a local-lens layer — the only home of the CIRCLE/ROUNDED_RECT distinction. */
enum class MaskShape { CIRCLE, ROUNDED_RECT }
