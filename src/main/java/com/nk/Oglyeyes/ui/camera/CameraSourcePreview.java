/*
 * The camera may start from either side. If start() comes first and the surface is not ready, the
 * request waits until surfaceCreated. If the surface already exists, start() launches the camera
 * at once. The request is used up by a successful start, so a surface that is destroyed and
 * recreated later does not restart the camera unless start() is called again. An IOException from
 * the callback path is logged instead of thrown, because the surface callback has no caller to
 * report to.
 */
package com.nk.Oglyeyes.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview on a surface. The camera source starts once both start() has been
 * called and the surface exists, and the overlay then learns the frame size and camera facing.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    /**
     * Follows the surface lifecycle. It is true between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceAvailable;
    /**
     * A one-shot request. start() sets it, and it is cleared only after cameraSource.start
     * returns.
     */
    private boolean startRequested;
    /**
     * Null until start() is first called, which is why stop() checks for null.
     */
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // When start() ran before the surface existed, this call is where the camera
                    // actually starts.
                    startIfReady();
                } catch (IOException e) {
                    Log.e("oglyEyes", "Could not start the camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared here. The camera source keeps running until stop() is
                // called.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        // The flag is set before the check, so the start happens now if the surface exists, or
        // later from surfaceCreated.
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        // Both conditions are required. Whichever of start() and surfaceCreated arrives second
        // passes this check.
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        cameraSource.start(surfaceView.getHolder());
        // If cameraSource.start throws, this line is skipped and the request stays pending, so the
        // next surfaceCreated tries again.
        startRequested = false;
        Size size = cameraSource.getPreviewSize();
        // The longer side becomes the width and the shorter the height. For example, a preview of
        // 640x480 or 480x640 both give width 640 and height 480.
        int width = Math.max(size.getWidth(), size.getHeight());
        int height = Math.min(size.getWidth(), size.getHeight());
        // Camera frames are landscape; the detector sees them upright, so portrait swaps the sides.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, the overlay receives 480 x 640 for the example above.
            overlay.setCameraInfo(height, width, cameraSource.getCameraFacing());
        } else {
            overlay.setCameraInfo(width, height, cameraSource.getCameraFacing());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface is the only child and fills this view. Its coordinates are local, so the
        // origin is 0,0 whatever the view's position.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
