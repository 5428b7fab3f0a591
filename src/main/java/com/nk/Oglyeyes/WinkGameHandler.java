/*
 * Runs a wink game on top of Mobile Vision face tracking: a new face starts a timer, and the first
 * eye that goes from open to closed ends the round. onNewItem starts the chronometer and creates
 * the eye graphic. onUpdate adds the graphic again, fills in any undetected eye landmark from
 * offsets cached on earlier frames, turns the open probabilities into eye states and passes
 * positions and states to the graphic. A close plays a sound and an animation on the UI thread,
 * stops the timer and opens the end activity with the elapsed time once the animation ends.
 */
package com.nk.Oglyeyes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import com.nk.Oglyeyes.ui.camera.GraphicOverlay;

import java.util.HashMap;
import java.util.Map;

class WinkGameHandler extends Tracker<Face> {

    private GraphicOverlay overlay;
    private EyeOverlayGraphic eyeGraphic;
    private ImageView winkImage;
    private Animation winkAnimation;
    private Chronometer timer;
    private boolean winkHandled = false;
    private MediaPlayer winkSound;
    private Activity activity;
    private Intent endIntent;

    /**
     * Maps a landmark type to its position as a fraction of the face box, measured from its
     * top-left corner. Entries persist through frames in which that landmark is not detected.
     */
    private Map<Integer, PointF> landmarkOffsets = new HashMap<>();
    /**
     * Both start open, so if a face's eyes are already closed on its first classified frame, the
     * game ends at once.
     */
    private boolean leftOpen = true;
    private boolean rightOpen = true;

    public WinkGameHandler(GraphicOverlay overlay, ImageView winkImage, Chronometer timer, Activity activity, MediaPlayer winkSound) {
        this.overlay =overlay;
        this.winkImage = winkImage;
        winkAnimation = AnimationUtils.loadAnimation(activity,R.anim.winky);
        this.timer = timer;
        this.winkSound = winkSound;
        this.activity = activity;
        endIntent = new Intent(activity, OglyEndActivity.class);
    }

    /**
     * Uses the landmark reported on this frame if there is one; otherwise it rebuilds it from the
     * cached fraction. A face at (100,50) sized 200 by 300 with offset (0.25,0.3) gives (150,140).
     * Returns null for a landmark never seen.
     */
    private PointF findLandmark(Face face, int id) {
        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == id) {
                return landmark.getPosition();
            }
        }
        // If the landmark is not detected, use the cached offset instead:
        PointF offset = landmarkOffsets.get(id);
        if (offset == null) {
            return null;
        }
        float x = face.getPosition().x + (offset.x * face.getWidth());
        float y = face.getPosition().y + (offset.y * face.getHeight());
        return new PointF(x, y);
    }

    /**
     * Storing fractions of the face width and height lets findLandmark's estimate follow the face
     * as it moves and resizes.
     */
    private void cacheLandmarkOffsets(Face face) {
        for (Landmark landmark : face.getLandmarks()) {
            PointF position = landmark.getPosition();
            float xOffset = (position.x - face.getPosition().x) / face.getWidth();
            float yOffset = (position.y - face.getPosition().y) / face.getHeight();
            landmarkOffsets.put(landmark.getType(), new PointF(xOffset, yOffset));
        }
    }

// ==============================================================================
// Event Handling
// ==============================================================================

    /**
     * Called when the face is no longer tracked.
     */
    @Override
    public void onDone() {
        overlay.remove(eyeGraphic);
    }

    /**
     * Called when the face detector was able to detect a face but no longer can.
     */
    @Override
    public void onMissing(Detector.Detections<Face> detectionResults) {
        overlay.remove(eyeGraphic);
        // After this reset, a close seen once the face is back ends the game again.
        winkHandled = false;
    }

    /**
     * Called when a new face is detected; starts the timer and creates the eye overlay.
     */
    @Override
    public void onNewItem(int faceId, final Face initialFace) {

        // Posted to the chronometer's thread; setting the base to now makes the display count from
        // zero.
        timer.post(new Runnable() {
            @Override
            public void run() {
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
            }
        });


        Snackbar.make(overlay, R.string.msg, Snackbar.LENGTH_LONG).show();
        // Not shown until onUpdate adds it to the overlay.
        eyeGraphic = new EyeOverlayGraphic(overlay, "A");
        winkHandled = false;
    }

    /**
     * Called every time the tracked face is updated. This method handles:
     * - Updating the eye overlays according to the face detections
     * - Playing a sound and ending the game when an eye closes
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
        // Repeated on every update so the graphic comes back after onMissing removed it.
        overlay.add(eyeGraphic);

        // Cache landmark offsets so that landmarks that are not detected can still be estimated.
        cacheLandmarkOffsets(face);

         // Null when the eye has never been seen; the graphic then keeps its previous eye
         // positions.
         PointF leftPosition = findLandmark(face, Landmark.LEFT_EYE);
         PointF rightPosition = findLandmark(face, Landmark.RIGHT_EYE);

        float leftProb = face.getIsLeftEyeOpenProbability();
        boolean newLeftOpen;
        if (leftProb == Face.UNCOMPUTED_PROBABILITY) {
            // If the classification probability is not yet computed, reuse the last known state
            newLeftOpen = leftOpen;
        } else {
            // Only values above 0.3 count as open, so 0.2 is closed. Only the step from open to
            // closed ends the game; an eye that stays closed does not.
            newLeftOpen = leftProb > 0.3f;
            if(!winkHandled&&leftOpen&&!newLeftOpen){
                // The flag is set before posting, so the other eye in the same frame cannot post a
                // second end, and cleared once the end animation finishes and the end activity has started.
                winkHandled = true;
                // On the UI thread this plays the sound, starts the wink animation, hides the
                // image, stops the timer and puts its text in the intent as "time". The listener
                // then opens the end activity when the animation finishes.
                winkImage.post(new Runnable() {
                    @Override
                    public void run() {
                        winkSound.start();
                        winkImage.startAnimation(winkAnimation);
                        winkImage.setVisibility(View.INVISIBLE);
                        timer.stop();
                        endIntent.putExtra("time", timer.getText());
                        winkAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                activity.startActivity(endIntent);
                                winkHandled = false;
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                });
            }
            leftOpen = newLeftOpen;
        }
        // Same steps as for the left eye. winkHandled is shared, so whichever eye closes first
        // ends the game.
        float rightProb = face.getIsRightEyeOpenProbability();
        boolean newRightOpen;
        if (rightProb == Face.UNCOMPUTED_PROBABILITY) {
            newRightOpen = rightOpen;
        } else {
            newRightOpen = rightProb > 0.3f;
            if(!winkHandled&&rightOpen&&!newRightOpen){
                winkHandled = true;
                winkImage.post(new Runnable() {
                    @Override
                    public void run() {
                        winkSound.start();
                        winkImage.startAnimation(winkAnimation);
                        winkImage.setVisibility(View.INVISIBLE);
                        timer.stop();
                        endIntent.putExtra("time",timer.getText());
                        winkAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation){

                            }

                            @Override
                            public void onAnimationEnd(Animation animation){
                                activity.startActivity(endIntent);
                                winkHandled = false;
                            }

                            @Override
                            public  void onAnimationRepeat(Animation animation){

                            }
                        });
                    }
                });
            }
            rightOpen = newRightOpen;
        }
        // The open states go into update's winked parameters, so in mode "A" an open eye draws the
        // rings and a closed eye the red disc. If a probability was not computed, the eye keeps
        // its previous state.
        eyeGraphic.update(leftPosition, newLeftOpen, rightPosition, newRightOpen);
    }

}
