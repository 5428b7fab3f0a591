/*
 * Draws cartoon eyes over a tracked face and moves separate ImageViews to follow it. A face
 * tracker passes eye positions and eye states to update or updateViews. Both store them in
 * volatile fields, convert the eye points to overlay coordinates in setEyePositions, and request a
 * redraw. The overlay later calls draw, which sizes the eyes from the distance between them and
 * picks full rings or a lighter style from the mode fixed at construction. updateViews also posts
 * a UI-thread task that places and scales the image views from the same stored values.
 */
package com.nk.Oglyeyes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import com.nk.Oglyeyes.ui.camera.GraphicOverlay;

class EyeOverlayGraphic extends GraphicOverlay.Graphic{

    /**
     * Written by the caller's thread in update or updateViews and read in draw and in the posted
     * UI task, hence volatile; leftEye and rightEye already hold overlay coordinates.
     */
    private volatile PointF leftEye;
    private volatile  PointF rightEye;
    private volatile  boolean leftWinked;
    private volatile  boolean rightWinked;
    private volatile  PointF headPosition;
    private volatile boolean showInnerCircle;
    private volatile boolean showGlow;

    private Paint whitePaint;
    private Paint blackPaint;
    private Paint redPaint;
    private Paint redFillPaint;
    private Paint thinBlackPaint;
    private Paint glowPaint;


    /**
     * Fixed at construction as the overlay's left edge minus 40 pixels and added to every view X,
     * so later moves of the overlay do not change it.
     */
    private final int xOffset;
    /**
     * Only "A" and "B" draw anything; any other value makes draw do nothing.
     */
    private String mode;

    /**
     * Null until both eye points have been set once, which lets draw skip earlier frames; whenever
     * it is non-null, leftEye and rightEye are non-null too.
     */
    private Float eyeDistance;



    EyeOverlayGraphic(GraphicOverlay overlay, String mode) {
        super(overlay);
        this.mode = mode;
        // Calculate a horizontal offset for absolute positioning
        xOffset = overlay.getLeft()-40;

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(10);

        redFillPaint = new Paint();
        redFillPaint.setColor(Color.RED);
        redFillPaint.setStyle(Paint.Style.FILL);

        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeWidth(10);

        thinBlackPaint = new Paint();
        thinBlackPaint.setColor(Color.BLACK);
        thinBlackPaint.setStyle(Paint.Style.STROKE);
        thinBlackPaint.setStrokeWidth(5);

        glowPaint = new Paint();
        glowPaint.setColor(Color.parseColor("#E197FAEB"));
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(20);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(10);
    }

    /**
     * eyeDiameter is passed to drawCircle as a radius. A winked eye gets eleven rings alternating
     * white and black, whose radii for 180 run from 95 to 210. Otherwise a red disc of radius
     * eyeDiameter minus 80 is crossed by a line reaching that far on each side, 100 for 180. Both
     * cases end with a thin outline at eyeDiameter.
     */
    private void drawEye(Canvas canvas, PointF eye, float eyeDiameter, boolean winked) {
        if (winked) {
            // Draw concentric rings
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 85, whitePaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 75, blackPaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 65, whitePaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 50, blackPaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 40, whitePaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 30, blackPaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 15, whitePaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 5, blackPaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter + 5, whitePaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter + 20, blackPaint);
            canvas.drawCircle(eye.x, eye.y, eyeDiameter + 30, whitePaint);
        } else {
            // Fill the eye
            canvas.drawCircle(eye.x, eye.y, eyeDiameter - 80, redFillPaint);
            // Draw pupil
            canvas.drawLine(eye.x - eyeDiameter + 80, eye.y, eye.x + eyeDiameter - 80, eye.y, thinBlackPaint);
        }
        // Draw another circle around the eyes to establish eye bounds
        canvas.drawCircle(eye.x, eye.y, eyeDiameter, thinBlackPaint);
    }


    /**
     * Mode "B" style: a winked eye shows at most the glow. The disc and the glow depend on flags
     * that only updateViews sets, so a graphic driven only through update shows just the pupil
     * line, inset by 100.
     */
    private void drawHalfEye(Canvas canvas, PointF eye, float eyeDiameter, boolean winked) {
        if (!winked) {
            // Fill the eye
            if(showInnerCircle){
                canvas.drawCircle(eye.x, eye.y, eyeDiameter -100, redFillPaint);
            }
            // Draw pupil
            canvas.drawLine(eye.x - eyeDiameter + 100, eye.y, eye.x + eyeDiameter - 100, eye.y, thinBlackPaint);
        }
        // Draw another circle around the eyes to establish eye bounds
        if(showGlow){
            canvas.drawCircle(eye.x, eye.y, eyeDiameter -40, glowPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (eyeDistance == null) {
            return;
        }
        // Eyes 400 pixels apart give a size of 180.
        float eyeDiameter = eyeDistance * 0.45f;

        switch(mode){

            case "A":
            drawEye(canvas, leftEye, eyeDiameter, leftWinked);
                drawEye(canvas, rightEye, eyeDiameter, rightWinked);
                break;

            case "B":
                drawHalfEye(canvas, leftEye, eyeDiameter, leftWinked);
                drawHalfEye(canvas, rightEye, eyeDiameter, rightWinked);
                break;
        }
    }

    /**
     * Translates both points with the inherited translateX and translateY, then takes the
     * straight-line distance: (100,200) and (400,600) give 500. If either point is null, nothing
     * changes and the previous eyes are kept.
     */
    public void setEyePositions(PointF left, PointF right) {
        if(left != null && right != null) {
            leftEye = new PointF(translateX(left.x), translateY(left.y));
            rightEye = new PointF(translateX(right.x), translateY(right.y));
            eyeDistance = (float) Math.sqrt(Math.pow(rightEye.x - leftEye.x, 2) + Math.pow(rightEye.y - leftEye.y, 2));
        }
    }
    /**
     * postInvalidate can be called off the UI thread and makes draw run later with the new values.
     */
    void update(PointF leftEye, boolean leftWinked, PointF rightEye, boolean rightWinked) {
        setEyePositions(leftEye, rightEye);
        this.leftWinked = leftWinked;
        this.rightWinked = rightWinked;
        postInvalidate(); // Triggers onDraw
    }

    void updateViews(final PointF leftEye, final boolean leftWinked,
                     final PointF rightEye, final boolean rightWinked,
                     final PointF headPosition,
                     final ImageView leftEyeView, final ImageView rightEyeView,
                     final ImageView headEyeView,
                     final ImageView winkView, final ImageView anchorView,
                     final boolean showInnerCircle, final boolean showGlow
    ) {
        // Returns before any field is written, so the drawing and the views keep the previous
        // frame.
        if(leftEye == null||rightEye == null || headPosition == null) {
            return;
        }
        this.leftWinked = leftWinked;
        this.rightWinked = rightWinked;
        this.headPosition = headPosition;
        this.showInnerCircle = showInnerCircle;
        this.showGlow = showGlow;

        setEyePositions(leftEye, rightEye);
        // Scales each view so its width matches the eye distance: 500 apart with a 250-pixel view
        // gives 2. heightFactor is half the view height, rounded down, and centres each view
        // vertically on its point.
        final float scale = this.eyeDistance / leftEyeView.getWidth();
        final int heightFactor = leftEyeView.getHeight() / 2;
        // View properties must change on the UI thread. The task reads the fields when it runs, so
        // it may use a newer frame than the one just stored.
        leftEyeView.post(new Runnable() {
            @Override
            public void run() {

                // The wink image follows anchorView 220 right and 50 down, and is hidden with its
                // animation cleared when the anchor is absent or not shown.
                if(anchorView == null|| !anchorView.isShown()) {
                    winkView.clearAnimation();
                    winkView.setVisibility(View.INVISIBLE);
                } else {
                    winkView.setX(anchorView.getX() + 220);
                    winkView.setY(anchorView.getY() + 50);
                    winkView.setScaleX(scale);
                    winkView.setScaleY(scale);
                }

                if (leftEyeView != null) {
                    leftEyeView.setX(EyeOverlayGraphic.this.leftEye.x + xOffset);
                    leftEyeView.setY(EyeOverlayGraphic.this.leftEye.y - heightFactor);
                    leftEyeView.setScaleX(scale);
                    leftEyeView.setScaleY(scale);
                }

                if (rightEyeView != null) {
                    rightEyeView.setX(EyeOverlayGraphic.this.rightEye.x + xOffset);
                    rightEyeView.setY(EyeOverlayGraphic.this.rightEye.y - heightFactor);
                    rightEyeView.setScaleX(scale);
                    rightEyeView.setScaleY(scale);
                }

                if(headEyeView != null){
                    // Unlike the stored eyes, headPosition still needs translating here.
                    headEyeView.setX(translateX(EyeOverlayGraphic.this.headPosition.x) + xOffset);
                    headEyeView.setY(translateY(EyeOverlayGraphic.this.headPosition.y) - heightFactor);
                    headEyeView.setScaleX(scale);
                    headEyeView.setScaleY(scale);
                }

            }
        });
        postInvalidate(); // Triggers onDraw
    }
}
