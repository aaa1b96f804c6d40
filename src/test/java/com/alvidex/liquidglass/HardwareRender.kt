/*
 * Records the draw lambda into a RenderNode, renders that node through a HardwareRenderer into a
 * single-image ImageReader, and copies the resulting frame into a Bitmap.
 */
package com.alvidex.liquidglass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.media.ImageReader

/** [draw] on a hardware canvas, as RuntimeShader needs: RenderNode → HardwareRenderer → ImageReader → bitmap. */
fun renderOnHardware(width: Int, height: Int, draw: (Canvas) -> Unit): Bitmap {
    val node = RenderNode("test").apply { setPosition(0, 0, width, height) }
    draw(node.beginRecording())
    node.endRecording()
    val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
    val renderer = HardwareRenderer().apply { setSurface(reader.surface); setContentRoot(node) }
    // setWaitForPresent(true) blocks until the frame reaches the reader, so the next acquire finds
    // it.
    renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
    val plane = reader.acquireNextImage().planes[0]
    // The width comes from the row stride at 4 bytes per pixel, so copyPixelsFromBuffer lines rows
    // up. It can exceed width when rows are padded.
    val out = Bitmap.createBitmap(plane.rowStride / 4, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(plane.buffer) }
    renderer.destroy()
    reader.close()
    return out
}
