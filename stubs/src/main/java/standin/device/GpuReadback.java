/*
 * Stand-in for the device's GPU buffer readback, which Robolectric lacks: its ImageReader images
 * hand out no HardwareBuffer. These two Robolectric shadows (for a test's
 * @Config(shadows = ...), under GraphicsMode NATIVE) let an image rendered off screen through
 * HardwareRenderer hand out a HardwareBuffer, and Bitmap.wrapHardwareBuffer turn that buffer
 * into a bitmap of the image's pixels.
 */
package standin.device;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.media.Image;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowNativeImageReaderSurfaceImage;

public final class GpuReadback {
    private static final Map<HardwareBuffer, Bitmap> PIXELS = Collections.synchronizedMap(new WeakHashMap<>());

    private GpuReadback() {
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false,
            callNativeMethodsByDefault = true)
    public static class SurfaceImageShadow extends ShadowNativeImageReaderSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected synchronized HardwareBuffer nativeGetHardwareBuffer() {
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            int height = image.getHeight();
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                    Bitmap.Config.ARGB_8888);
            rows.copyPixelsFromBuffer(plane.getBuffer().rewind());
            HardwareBuffer buffer = HardwareBuffer.create(width, height, HardwareBuffer.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
            PIXELS.put(buffer, Bitmap.createBitmap(rows, 0, 0, width, height));
            return buffer;
        }
    }

    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class BitmapShadow extends ShadowNativeBitmap {
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
            return PIXELS.get(buffer);
        }
    }
}
