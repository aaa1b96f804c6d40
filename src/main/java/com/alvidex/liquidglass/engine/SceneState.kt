/*
 * The three screen states; SceneTimeline gives each one an anchor position.
 */
package com.alvidex.liquidglass.engine

enum class SceneState {
    AOD,
    LOCK,
    HOME
}
