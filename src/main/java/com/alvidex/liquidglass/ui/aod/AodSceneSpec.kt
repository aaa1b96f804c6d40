package com.alvidex.liquidglass.ui.aod

import com.alvidex.liquidglass.engine.ClockAnchor
import com.alvidex.liquidglass.engine.SceneContract
import com.alvidex.liquidglass.engine.SceneState

/**
 * A scene's element contract plus its clock anchors per state. [lens] marks
 * scenes that use the lens.
 */
class AodSceneSpec(
    val contract: SceneContract,
    /** Clock anchor per scene state. */
    val clockAnchors: Map<SceneState, ClockAnchor>,
    val lens: Boolean = false,
)
