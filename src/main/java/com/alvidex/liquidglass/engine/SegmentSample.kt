/*
 * Mutable output that SegmentedProgress.sample fills with an edge and its local progress.
 */
package com.alvidex.liquidglass.engine

class SegmentSample {
    var edge: TransitionEdge? = null
    var t: Float = 0f
}
