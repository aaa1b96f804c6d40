/*
 * Stand-in for the device's screen capture (SurfaceFlinger's display capture, the
 * android.window.ScreenCaptureInternal family that hook/CaptureApi resolves first). Instead of
 * composing the display it renders the stand-in screen (a View that a start or test puts in
 * `screen`, laid out at its size) into a software bitmap, scaled and cropped as asked, so the
 * glass is drawn from real pixels. Only the members the capture path calls.
 */
package android.window;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.SurfaceControl;
import android.view.View;

public final class ScreenCaptureInternal {
    /** What the display shows: the stand-in window's root view. */
    public static volatile View screen;

    private ScreenCaptureInternal() {
    }

    public static class CaptureArgs {
        final Rect sourceCrop;
        final float frameScale;
        final SurfaceControl[] excludeLayers;

        CaptureArgs(Builder<?> b) {
            sourceCrop = b.sourceCrop;
            frameScale = b.frameScale;
            excludeLayers = b.excludeLayers;
        }

        @SuppressWarnings("unchecked")
        public static class Builder<T extends Builder<T>> {
            Rect sourceCrop;
            float frameScale = 1f;
            SurfaceControl[] excludeLayers = new SurfaceControl[0];

            public T setSourceCrop(Rect crop) {
                sourceCrop = crop == null ? null : new Rect(crop);
                return (T) this;
            }

            public T setFrameScale(float scale) {
                frameScale = scale;
                return (T) this;
            }

            /** The stand-in screen holds no excluded layers; kept for the caller. */
            public T setExcludeLayers(SurfaceControl[] layers) {
                excludeLayers = layers;
                return (T) this;
            }

            public CaptureArgs build() {
                return new CaptureArgs(this);
            }
        }
    }

    public static class DisplayCaptureArgs extends CaptureArgs {
        DisplayCaptureArgs(Builder b) {
            super(b);
        }

        public static class Builder extends CaptureArgs.Builder<Builder> {
            public Builder(IBinder displayToken) {
            }

            @Override
            public DisplayCaptureArgs build() {
                return new DisplayCaptureArgs(this);
            }
        }
    }

    public static class ScreenshotHardwareBuffer {
        private final Bitmap bitmap;

        ScreenshotHardwareBuffer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap asBitmap() {
            return bitmap;
        }
    }

    public static class ScreenCaptureListener {
        volatile ScreenshotHardwareBuffer buffer;
    }

    public static class SynchronousScreenCaptureListener extends ScreenCaptureListener {
        public ScreenshotHardwareBuffer getBuffer() {
            return buffer;
        }
    }

    public static SynchronousScreenCaptureListener createSyncCaptureListener() {
        return new SynchronousScreenCaptureListener();
    }

    /** Renders the screen into the listener; 0 on success, -1 when there is nothing to show. */
    public static int captureDisplay(DisplayCaptureArgs args, ScreenCaptureListener listener) {
        ScreenshotHardwareBuffer b = captureDisplay(args);
        listener.buffer = b;
        return b == null ? -1 : 0;
    }

    public static ScreenshotHardwareBuffer captureDisplay(DisplayCaptureArgs args) {
        View v = screen;
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return null;
        Rect crop = args.sourceCrop != null && !args.sourceCrop.isEmpty()
                ? args.sourceCrop : new Rect(0, 0, v.getWidth(), v.getHeight());
        int w = Math.max(1, Math.round(crop.width() * args.frameScale));
        int h = Math.max(1, Math.round(crop.height() * args.frameScale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.scale(args.frameScale, args.frameScale);
        c.translate(-crop.left, -crop.top);
        v.draw(c);
        return new ScreenshotHardwareBuffer(out);
    }
}
