/*
 * Robolectric shadow that gives SurfaceView a holder whose canvas records draw calls as strings
 * instead of painting them, so tests can check what an MjpegView draws. Tests install it through
 * @Config shadows, bring a view's surface up with showSurface, and then poll the shared drawn
 * list.
 */
package cz.beldeno.DoorbellViewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder gives a canvas, as a phone's does; it records what is drawn on it. */
@Implements(SurfaceView.class)
public class DrawingSurfaceView extends ShadowSurfaceView {
    /**
     * Static so tests reach it without the shadow instance, and it outlives each test, so tests
     * clear it. A copy-on-write list lets entries be added while a test iterates it in contains.
     */
    static final List<String> drawn = new CopyOnWriteArrayList<>();

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    // Entries read like "frame 160x120 at [80,60][240,180]", because
                    // Rect.toShortString prints the destination's two corners.
                    drawn.add("frame " + bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + dst.toShortString());
                }

                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.add("text " + text);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The surface comes up as on a phone: created, then sized. */
    static void showSurface(MjpegView view) {
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        // The size given here matches the 320x240 bitmap behind every canvas lockCanvas hands out.
        view.surfaceChanged(holder, 0, 320, 240);
    }
}
