/*
 * Graphics are kept in a set guarded by its own monitor. Trackers can add and remove them from
 * other threads while onDraw iterates on the UI thread. Every change, including new camera info,
 * ends in postInvalidate, which schedules a redraw and may be called off the UI thread. Graphics
 * draw in the order they were first added, so later ones paint on top.
 */
package com.nk.Oglyeyes.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Draws the graphics that the face trackers add over the camera preview. Graphics work in the
 * coordinates of the camera frame that the detector saw; translateX/translateY map those to this
 * view, mirrored for the front camera.
 */
public class GraphicOverlay extends View {

    /**
     * Insertion-ordered, and adding an existing graphic is a no-op. The set is also the lock
     * object for every access.
     */
    private final Set<Graphic> graphics = new LinkedHashSet<>();
    /**
     * previewWidth and previewHeight stay zero until setCameraInfo. The translate methods treat
     * zero as a scale of 1.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Back by default, so nothing is mirrored until setCameraInfo reports the front camera.
     */
    private int facing = CameraSource.CAMERA_FACING_BACK;

    /**
     * One thing drawn over the preview. The trackers add the same graphic on every frame, so the
     * overlay holds each one once.
     */
    public abstract static class Graphic {
        /**
         * Each translation reads the overlay's current size and camera info from this reference.
         */
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * A frame x as an overlay x: scaled by overlay width over preview width, mirrored for
         * the front camera. Before the preview reports its size the scale is 1.
         */
        public float translateX(float x) {
            // Example: previewWidth 240, overlay width 480, x 100 gives 200. With the front camera
            // the result is 480 - 200 = 280.
            float scaled = overlay.previewWidth == 0 ? x : x * overlay.getWidth() / overlay.previewWidth;
            return overlay.facing == CameraSource.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            // Y is scaled but never mirrored. Example: previewHeight 320, overlay height 640, y
            // 120 gives 240.
            return overlay.previewHeight == 0 ? y : y * overlay.getHeight() / overlay.previewHeight;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        // The redraw is requested after the lock is released, so the lock is not held while
        // posting.
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (graphics) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Called by CameraSourcePreview once the camera runs: the size of the frames that the
     * detector sees and which camera gives them.
     */
    void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.facing = facing;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The lock is held for the whole pass, so an add or remove from another thread waits until
        // this frame's graphics are drawn.
        synchronized (graphics) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
