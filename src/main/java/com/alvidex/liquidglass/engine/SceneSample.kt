/*
 * Holds one frame's camera, light and element poses, sampled from a SceneContract at time t. Each
 * sample call overwrites every field and reuses the pose objects already in the list. reset
 * restores the defaults.
 */
package com.alvidex.liquidglass.engine

// ============================================================
// SceneSample —— 场景契约的"单帧瞬照"
// 渲染时按帧采样填一份，渲染完即可覆盖，复用已有的 ElementPose
// ============================================================

class SceneSample(val elements: MutableList<ElementPose> = mutableListOf()) {
    var contractId: String? = null
    var cameraX: Float = 0.5f
    var cameraY: Float = 0.5f
    var cameraScale: Float = 1f
    var cameraRotationDeg: Float = 0f
    var light: Float = 1f

    /** 单帧采样：按 t 在 [contract] 上填本 sample。零分配假设（elements 列表容量足够时）。 */
    fun sample(contract: SceneContract, t: Float) {
        contractId = contract.id
        // Any track the contract leaves null falls back to the same neutral value that reset
        // writes.
        cameraX = contract.cameraX?.sample(t) ?: 0.5f
        cameraY = contract.cameraY?.sample(t) ?: 0.5f
        cameraScale = contract.cameraScale?.sample(t) ?: 1f
        cameraRotationDeg = contract.cameraRotation?.sample(t) ?: 0f
        light = contract.light?.sample(t) ?: 1f

        // Extra poses are trimmed from the end, and new ones are appended only when the contract
        // has more elements, so pose i always belongs to contract element i.
        while (elements.size > contract.elements.size) elements.removeAt(elements.size - 1)
        for (i in contract.elements.indices) {
            val pose = if (i < elements.size) elements[i] else ElementPose().also { elements.add(it) }
            contract.elements[i].sample(t, pose)
        }
    }

    fun reset() {
        contractId = null
        cameraX = 0.5f; cameraY = 0.5f; cameraScale = 1f; cameraRotationDeg = 0f; light = 1f
        elements.clear()
    }
}
