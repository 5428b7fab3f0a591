package com.nk.Oglyeyes;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.nk.Oglyeyes.ui.camera.GraphicOverlay;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the core gameplay screen for Ogly Eyes and reacts to the
 * results of the face tracking.
 */
class EyeGameScreen extends Tracker<Face> {

    //region Fields

    private boolean gameOver = false;
    /**
     * Set when a game ends so the freeze callback does not restart the blink timer afterwards;
     * a newly tracked face clears it for the next game.
     */
    private boolean finished = false;
    /**
     * Blink timer period in ms. applyDifficulty sets 1000 (N) or 500 (F), and checkAchievement
     * lowers it to as little as 250. A change applies only when startBlinkTimer reschedules.
     */
    private int spawnDelay = 1_000;
    private int scoreStep = 1;

    /**
     * Real time overlay rendering.
     */
    private EyeOverlayGraphic eyeGraphic;

    /**
     * Last eye to receive a heart.
     */
    private ImageView lastTarget;

    /**
     * Indicates if the targets have been frozen by the user.
     */
    private boolean frozen = false;

    /**
     * Timer that randomly shows and hides the eye targets.
     */
    private Timer blinkTimer;

    /**
     * Timer used to spawn hearts on tracked eyes every ~10 seconds.
     */
    private Timer targetTimer;

    /**
     * Stores points normalized relative to the face so they can be
     * reconstructed if the detector fails to return coordinates.
     */
    private Map<Integer, PointF> normalizedPoints = new HashMap<>();

    /**
     * Absolute positions of the landmarks reported in the latest frame.
     */
    private Map<Integer, PointF> absolutePoints = new HashMap<>();

    // Animations and UI elements used via findViewById.
    private ImageView eyeLeft;
    private ImageView eyeCenter;
    private ImageView eyeRight;

    /**
     * Previous probability reported by the face detector for the left eye.
     */
    private float prevLeftEye = 0f;

    /**
     * Previous probability reported by the face detector for the right eye.
     */
    private float prevRightEye = 0f;

    /**
     * Last landmark distance ratio, used to detect the gesture for the left target.
     */
    private float prevRatio = 0f;

    /**
     * Set while the face is outside the play area; no targets are spawned then.
     */
    volatile boolean faceMissing = false;

    private ImageView faceImage;
    private ImageView heartImage;
    private TextView heartCounter;

    private TextView freezeCounter;

    private Animation pulseAnimation;
    Animation spawnAnimation;

    private TextView scoreText;

    private String lastAchievement;

    private AnimatorSet scorePulse;
    private AnimatorSet heartPulse;

    private Animation hitAnimation;

    private MediaPlayer hitSound;
    private MediaPlayer centerMissSound, leftMissSound;
    private MediaPlayer levelUpSound;

    private GraphicOverlay overlay;

    private Activity activity;
    private Button freezeButton;

    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private String difficultyMode;
    private int freezesLeft;
    private Intent endIntent;
    private GoogleSignInAccount account;

    //endregion

    //region Constructor

    public EyeGameScreen(GraphicOverlay overlay, Activity activity, MediaPlayer centerMiss, MediaPlayer hitSound, MediaPlayer leftMiss, MediaPlayer levelUp) {
        this.activity = activity;
        this.overlay = overlay;
        eyeCenter = activity.findViewById(R.id.iAmim);
        eyeRight = activity.findViewById(R.id.iAmimR);
        eyeLeft = activity.findViewById(R.id.iAmimL);
        faceImage = activity.findViewById(R.id.imgFace);
        heartImage = activity.findViewById(R.id.imgHeart);
        heartCounter = activity.findViewById(R.id.heartCnt);
        // Scales only vertically, from 95% to 100%, pivoting on the bottom-right corner. It
        // repeats until hideEyes clears it.
        pulseAnimation = new ScaleAnimation(1f, 1f, 0.95f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 1f, ScaleAnimation.RELATIVE_TO_SELF, 1f);
        pulseAnimation.setFillAfter(false);
        pulseAnimation.setDuration(500);
        pulseAnimation.setRepeatCount(ScaleAnimation.INFINITE);
        // Grows from zero around a pivot outside the view, at twice its width and four times its
        // height.
        spawnAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 2f, ScaleAnimation.RELATIVE_TO_SELF, 4f);
        spawnAnimation.setFillAfter(false);
        spawnAnimation.setDuration(200);
        scoreText = activity.findViewById(R.id.mScore);
        centerMissSound = centerMiss;
        this.hitSound = hitSound;
        leftMissSound = leftMiss;
        levelUpSound = levelUp;
        lastAchievement = "";
        account = GoogleSignIn.getLastSignedInAccount(activity);
        scorePulse = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.winky5);
        scorePulse.setTarget(scoreText);
        heartPulse = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.winky5);
        heartPulse.setTarget(heartCounter);
        hitAnimation = AnimationUtils.loadAnimation(activity, R.anim.winky2);
        endIntent = new Intent(activity, OglyEndActivity.class);
        prefs = activity.getSharedPreferences("myPrefsKey", Context.MODE_PRIVATE);
        difficultyMode = prefs.getString("modeW", "N");
        freezesLeft = prefs.getInt("Cfrzs", 3);
        freezeButton = activity.findViewById(R.id.frz);
        if (freezesLeft == 0) {
            freezeButton.setEnabled(false);
        } else freezeButton.setEnabled(true);
        freezeCounter = activity.findViewById(R.id.cFrz);
        freezeCounter.setText(freezesLeft + "x");
        freezeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A freeze needs the centre or right target showing. The count is decremented and
                // stored under Cfrzs at once, so a spent freeze stays spent in later games.
                if (freezesLeft != 0 && (eyeCenter.isShown() || eyeRight.isShown())) {
                    freezeButton.setEnabled(false);
                    freezeCounter.setText((--freezesLeft) + "x");
                    frozen = true;
                    prefsEditor = prefs.edit();
                    prefsEditor.putInt("Cfrzs", freezesLeft);
                    prefsEditor.apply();
                    // Cancelling the blink timer keeps the shown targets fixed for the 3 seconds.
                    if (blinkTimer != null) {
                        blinkTimer.cancel();
                    }
                    // The button is re-enabled only if freezes remain. Blinking resumes only if
                    // the game has not finished meanwhile.
                    freezeButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (freezesLeft != 0) {
                                freezeButton.setEnabled(true);
                            }
                            frozen = false;
                            if (!finished) {
                                startBlinkTimer();
                            }
                        }
                    }, 3_000);
                }
            }
        });
    }

    //endregion

    //region Core Logic

    /**
     * Convert a point relative to the face (stored in {@link #normalizedPoints})
     * into absolute coordinates using the face bounding box.
     * If real coordinates exist in {@link #absolutePoints} they are returned.
     */
    private PointF toScreenPoint(Face face, int index) {
        PointF real = absolutePoints.get(index);
        if (real != null) return real;
        PointF rel = normalizedPoints.get(index);
        if (rel == null) return null;
        float screenX = face.getPosition().x + rel.x * face.getWidth();
        float screenY = face.getPosition().y + rel.y * face.getHeight();
        return new PointF(screenX, screenY);
    }

    /**
     * absolutePoints is cleared every frame, but normalizedPoints is not, so toScreenPoint can
     * fall back to an older relative value. Example: a point at (150, 250) with face.getPosition() at (100,
     * 200), face.getWidth() 200 and face.getHeight() 100 is stored as (0.25, 0.5).
     */
    private void recordPoints(Face face) {
        absolutePoints.clear();
        for (Landmark landmark : face.getLandmarks()) {
            PointF pt = landmark.getPosition();
            absolutePoints.put(landmark.getType(), pt);
            float normX = (pt.x - face.getPosition().x) / face.getWidth();
            float normY = (pt.y - face.getPosition().y) / face.getHeight();
            normalizedPoints.put(landmark.getType(), new PointF(normX, normY));
        }
    }

    /**
     * An unknown mode keeps the current values. The blink timer is always restarted so the delay
     * applies.
     */
    private void applyDifficulty() {
        switch (difficultyMode) {
            case "N":
                spawnDelay = 1_000;
                scoreStep = 1;
                break;
            case "F":
                spawnDelay = 500;
                scoreStep = 5;
                break;
        }
        startBlinkTimer();
    }

    /**
     * Posted to the UI thread because detector callbacks call this. clearAnimation stops the
     * endless heart pulse.
     */
    private void hideEyes() {
        eyeCenter.post(new Runnable() {
            @Override
            public void run() {
                eyeCenter.setVisibility(View.INVISIBLE);
                eyeRight.setVisibility(View.INVISIBLE);
                eyeLeft.setVisibility(View.INVISIBLE);
                heartImage.setVisibility(View.INVISIBLE);
                heartImage.clearAnimation();
            }
        });
    }

    /**
     * The heart counter text is the life count. A miss at zero copies the score into endIntent and
     * sets gameOver. onUpdate() ends the game when it next reads the flag.
     */
    private void onMiss() {
        int hearts = Integer.parseInt(heartCounter.getText().toString());
        if (hearts == 0) {
            gameOver = true;
            endIntent.putExtra("score", scoreText.getText());
        } else {
            heartCounter.setText(String.valueOf(hearts - 1));
            heartPulse.start();
        }
    }

    /**
     * A hit on the heart-marked target adds a life instead of points. Clearing lastTarget makes
     * that count once.
     */
    private void onEyeHit(ImageView view) {
        if (!hitSound.isPlaying()) {
            hitSound.start();
        }
        view.startAnimation(hitAnimation);
        view.setVisibility(View.INVISIBLE);
        int hearts = Integer.parseInt(heartCounter.getText().toString());
        if (heartImage.isShown() && view == lastTarget) {
            heartCounter.setText(String.valueOf(hearts + 1));
            heartPulse.start();
            lastTarget = null;
        } else {
            int score = Integer.parseInt(scoreText.getText().toString());
            scoreText.setText(String.valueOf(score + scoreStep));
            scorePulse.start();
            checkAchievement(score + scoreStep);
        }
    }

    /**
     * Restart the timer used for hearts. If the timer was already
     * running it is cancelled before scheduling a new one.
     */
    private void startTargetTimer() {
        // The first run is immediate, then every 10000 ms. The heart goes to the first shown
        // target in the order centre, right, left, or nowhere if none is shown.
        if (targetTimer != null) {
            targetTimer.cancel();
        }
        targetTimer = new Timer();
        targetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                heartImage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eyeCenter.isShown()) {
                            lastTarget = eyeCenter;
                        } else if (eyeRight.isShown()) {
                            lastTarget = eyeRight;
                        } else if (eyeLeft.isShown()) {
                            lastTarget = eyeLeft;
                        } else {
                            return;
                        }
                        showHeart();
                    }
                });
            }
        }, 0, 10_000);
    }

    /**
     * Restart the timer that randomly shows and hides the eye targets.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
        }
        blinkTimer = new Timer();
        // The period is read now, so later spawnDelay changes need another call.
        blinkTimer.schedule(new BlinkTask(this, eyeCenter, eyeRight, eyeLeft), 0, spawnDelay);
    }

    /**
     * The tiers are tested in ascending order, so the highest one reached wins. Example: score 120
     * gives super hero, step 15 and delay 400. Below 50 nothing changes.
     */
    private void checkAchievement(int score) {
        String newAchievement = "";
        if (score >= 50) {
            newAchievement = activity.getString(R.string.achievement_hero);
            scoreStep = 10;
            spawnDelay = 450;
        }
        if (score >= 100) {
            newAchievement = activity.getString(R.string.achievement_super_hero);
            scoreStep = 15;
            spawnDelay = 400;
        }
        if (score >= 500) {
            newAchievement = activity.getString(R.string.achievement_don);
            scoreStep = 20;
            spawnDelay = 350;
        }
        if (score >= 1_000) {
            newAchievement = activity.getString(R.string.achievement_super_don);
            scoreStep = 25;
            spawnDelay = 300;
        }
        if (score >= 5_000) {
            newAchievement = activity.getString(R.string.achievement_master);
            scoreStep = 30;
            spawnDelay = 250;
        }
        // The unlock, level-up feedback and blink restart run only when the tier changes and an
        // account exists. Without an account, scoreStep takes effect at once, but spawnDelay waits
        // for the next startBlinkTimer.
        if (!newAchievement.equals("") && !newAchievement.equals(lastAchievement) && account != null) {
            final String achievementName = newAchievement;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Games.getAchievementsClient(activity, account).unlock(achievementName);
                    Snackbar mSnackbar = Snackbar.make(overlay, R.string.levelup, Snackbar.LENGTH_LONG);
                    mSnackbar.getView().setBackgroundColor(Color.parseColor("#FFFF01A9"));
                    mSnackbar.show();
                    levelUpSound.start();
                }
            });
            // Remembering the tier stops every later hit in the same tier from unlocking it again.
            lastAchievement = newAchievement;
            startBlinkTimer();
        }
    }

    /**
     * Shows the pulsing heart next to the last target.
     */
    public void showHeart() {
        // Places the heart 220 px right of and 50 px below the target.
        heartImage.setX(lastTarget.getX() + 220f);
        heartImage.setY(lastTarget.getY() + 50f);
        heartImage.startAnimation(pulseAnimation);
        heartImage.setVisibility(View.VISIBLE);
    }

    //endregion

    //region Face callbacks

    /**
     * Starts a new game for a newly tracked face: creates the overlay graphic,
     * restarts the timers and resets the game state.
     *
     * @param faceId   The id of the new face
     * @param face     The face detected
     */
    @Override
    public void onNewItem(int faceId, final Face face) {
        // Resets the game for a new face. Zeroing prevRatio means the first frame cannot trigger
        // the ratio gesture.
        Snackbar.make(overlay, R.string.msgw, Snackbar.LENGTH_LONG).show();
        eyeGraphic = new EyeOverlayGraphic(overlay, "B");
        applyDifficulty();
        faceMissing = false;
        gameOver = false;
        finished = false;
        prevRatio = 0f;
        startTargetTimer();
    }

    /**
     * Removes the overlay graphic, stops the timers and hides the targets.
     */
    @Override
    public void onDone() {
        // Unlike onMissing(), this leaves gameOver as it is.
        overlay.remove(eyeGraphic);

        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
        }

        if (targetTimer != null) {
            targetTimer.cancel();
            targetTimer.purge();
        }

        hideEyes();
    }

    /**
     * Same as {@link #onDone()}, and also clears the game over flag.
     *
     * @param detection The face detection
     */
    @Override
    public void onMissing(Detector.Detections<Face> detection) {
        overlay.remove(eyeGraphic);

        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
        }

        if (targetTimer != null) {
            targetTimer.cancel();
            targetTimer.purge();
        }

        hideEyes();
        gameOver = false;
    }

    /**
     * Called for every frame of the tracked face. Checks that the face is inside
     * the play area, then turns eye winks and the landmark ratio change into hits
     * or misses on the visible targets.
     *
     * @param detection The face detection
     * @param face      The detected face
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detection, final Face face) {
        overlay.add(eyeGraphic);
        recordPoints(face);

        // The first three are required. The other three feed only the ratio gesture.
        PointF leftEye = toScreenPoint(face, Landmark.LEFT_EYE);
        PointF rightEye = toScreenPoint(face, Landmark.RIGHT_EYE);
        PointF bottomMouth = toScreenPoint(face, Landmark.BOTTOM_MOUTH);
        PointF leftMouth = toScreenPoint(face, Landmark.LEFT_MOUTH);
        PointF rightMouth = toScreenPoint(face, Landmark.RIGHT_MOUTH);
        PointF noseBase = toScreenPoint(face, Landmark.NOSE_BASE);

        if (leftEye == null || rightEye == null || bottomMouth == null) {
            return;
        }

        // Play area: in overlay coordinates, leftEye must be at or right of the horizontal centre
        // and rightEye at or left of it. bottomMouth must lie between half the height and 100 px
        // above the bottom. Outside it, the face hint shows, targets hide and BlinkTask stops
        // spawning.
        if (eyeGraphic.translateX(leftEye.x) < overlay.getWidth() / 2 ||
                eyeGraphic.translateX(rightEye.x) > overlay.getWidth() / 2 ||
                eyeGraphic.translateY(bottomMouth.y) > overlay.getHeight() - 100 ||
                eyeGraphic.translateY(bottomMouth.y) < overlay.getHeight() / 2) {
            faceImage.post(new Runnable() {
                @Override
                public void run() {
                    faceImage.setVisibility(View.VISIBLE);
                }
            });
            faceMissing = true;
            hideEyes();
            return;
        }
        faceMissing = false;
        faceImage.post(new Runnable() {
            @Override
            public void run() {
                faceImage.setVisibility(View.INVISIBLE);
            }
        });
        boolean isLeftEyeOpen = false;
        float leftOpenProb = face.getIsLeftEyeOpenProbability();
        // A value of -1 skips this eye and leaves prevLeftEye at its last valid value. A wink
        // needs a fall from above 0.5 to below 0.2. For example, 0.8 then 0.1 counts, but 0.4 then
        // 0.1 does not.
        if (leftOpenProb != Face.UNCOMPUTED_PROBABILITY) {
            isLeftEyeOpen = leftOpenProb > 0.2f;
            // A drop from open to closed since the previous frame counts as a wink.
            boolean leftWink = prevLeftEye > 0.5f && leftOpenProb < 0.2f;
            prevLeftEye = leftOpenProb;
            if (!gameOver) {
                if (leftWink) {
                    // Visibility is checked when this runs on the UI thread, not when the wink was
                    // detected.
                    eyeCenter.post(new Runnable() {
                        @Override
                        public void run() {
                            if (eyeCenter.isShown()) {
                                onEyeHit(eyeCenter);
                            } else {
                                onMiss();
                                centerMissSound.start();
                            }
                        }
                    });
                }
            }
        }

        boolean isRightOpen = false;
        float rightOpenProb = face.getIsRightEyeOpenProbability();
        if (rightOpenProb != Face.UNCOMPUTED_PROBABILITY) {
            isRightOpen = rightOpenProb > 0.2f;
            // A right wink hits eyeRight. A miss plays the centre miss sound.
            boolean rightWink = prevRightEye > 0.5f && rightOpenProb < 0.2f;
            prevRightEye = rightOpenProb;
            if (!gameOver) {
                if (rightWink) {
                    eyeCenter.post(new Runnable() {
                        @Override
                        public void run() {
                            if (eyeRight.isShown()) {
                                onEyeHit(eyeRight);
                            } else {
                                onMiss();
                                centerMissSound.start();
                            }
                        }
                    });
                }
            }
        }

        boolean leftFound = leftMouth != null;
        boolean rightFound = rightMouth != null;
        boolean noseFound = noseBase != null;
        boolean mouthFound = bottomMouth != null;
        // The non-short-circuit & still checks all four for null before the ratio divides by their
        // coordinates.
        if (leftFound & rightFound & noseFound & mouthFound) {
            // Example: a horizontal span of 90 over a vertical span of 100 gives 0.9. The gesture
            // needs a fall from above 1.0 to below 1.0 by more than 0.05. So 1.03 then 0.97
            // counts, but 1.02 then 0.99 does not.
            final float ratio = (rightMouth.x - leftMouth.x) / (bottomMouth.y - noseBase.y);
            boolean ratioDrop = prevRatio > 1.0 && ratio < 1.0 && (prevRatio - ratio) > 0.05;
            prevRatio = ratio;
            if (ratioDrop) {
                eyeLeft.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eyeLeft.isShown()) {
                            onEyeHit(eyeLeft);
                        } else {
                            onMiss();
                            leftMissSound.start();
                        }
                    }
                });
            }
        }

        eyeGraphic.updateViews(leftEye, isLeftEyeOpen, rightEye, isRightOpen, bottomMouth, eyeCenter, eyeRight, eyeLeft, heartImage, lastTarget, gameOver, frozen);

        // applyDifficulty restores the mode's step and delay and restarts blinking, and the timer
        // is then cancelled just below. finished blocks the freeze callback from restarting it.
        if (gameOver) {
            gameOver = false;
            applyDifficulty();
            finished = true;
            if (blinkTimer != null) {
                blinkTimer.cancel();
                blinkTimer.purge();
            }
            if (targetTimer != null) {
                targetTimer.cancel();
                targetTimer.purge();
            }
            hideEyes();
            activity.startActivity(endIntent);
        }
    }

    //endregion

}
