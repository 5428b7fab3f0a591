/*
 * Robolectric drives the game screen without real camera frames. setUp registers one front camera,
 * so the camera source opens it and the overlay mirrors x. start() grants the camera permission,
 * builds the activity and fires the preview surface's callbacks. It then uses reflection to find
 * the frame runnable inside the CameraSource, the Detector inside that, and its Processor. Tests
 * call the processor with synthetic faces. Game timers are driven by real sleeps followed by
 * looper idling, while delayed UI work uses idleFor.
 */
package com.nk.Oglyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The game screen, fed with faces as the camera's detector would hand them on. */
@RunWith(RobolectricTestRunner.class)
public class OglyEyesActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<OglyEyesActivity> controller;
    private OglyEyesActivity activity;
    /**
     * Set by surfaceCreated. It stays null when the test starts without the camera permission.
     */
    private Detector.Processor<Face> processor;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The only camera, id 0, faces front. That is why assertCircleOnLeftEye expects x
        // mirrored.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** Destroying the screen releases the detector, whose tracker then stops the game's timers. */
    @After
    public void tearDown() {
        // Assumes start() ran, because controller is only assigned there.
        controller.pause().stop().destroy();
    }

    /**
     * Without the camera permission, no surface callback is fired. The activity then shows its
     * permission rationale instead.
     */
    private void start(String mode, boolean camera) throws Exception {
        if (camera) {
            // Granted before the activity is built, so it finds the permission during creation.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(OglyEyesActivity.class,
                new Intent(context, OglyEyesActivity.class).putExtra("mode", mode)).setup();
        activity = controller.get();
        if (camera) {
            surfaceCreated();
        }
    }

    /** The preview's surface comes up; the camera starts and the detector's processor is reached. */
    @SuppressWarnings("unchecked")
    private void surfaceCreated() throws Exception {
        // The preview's first child is the SurfaceView that CameraSourcePreview adds in its
        // constructor.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // The fake holder does not announce its surface by itself. Calling surfaceCreated marks
        // the surface available and starts the camera source.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Follows the chain by field type: the CameraSource's Runnable, that object's Detector,
        // then the Detector's Processor.
        Object frameRunnable = field(field(activity, CameraSource.class), Runnable.class);
        processor = (Detector.Processor<Face>) field(field(frameRunnable, Detector.class), Detector.Processor.class);
    }

    private static Object field(Object owner, Class<?> type) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Thread fields are skipped because Thread implements Runnable and would otherwise
                // match the Runnable lookup.
                if (type.isAssignableFrom(f.getType()) && !Thread.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    // Returns the first match, searching the object's own class before its
                    // superclasses, in declared field order.
                    return f.get(owner);
                }
            }
        }
        throw new AssertionError("no " + type);
    }

    /**
     * A face in the 240 x 320 camera frame. Eyes at x 100 and 140 and the mouth at y 200 lie in
     * the play area (the front camera mirrors x); mouth width over mouth height is the ratio.
     */
    private void face(float eyesX, float leftOpen, float rightOpen, float mouthRatio) {
        // With mouthRatio 1.2, half is 18, so the corners sit at 102 and 138 and the width is 36.
        // The height from the nose base (170) to the bottom (200) is 30, so 36 / 30 = 1.2. A ratio
        // of 0.9 gives 27 / 30.
        float half = 15 * mouthRatio;
        Landmark[] landmarks = {
                new Landmark(new PointF(eyesX, 120), Landmark.LEFT_EYE),
                new Landmark(new PointF(eyesX + 40, 120), Landmark.RIGHT_EYE),
                new Landmark(new PointF(120, 200), Landmark.BOTTOM_MOUTH),
                new Landmark(new PointF(120, 170), Landmark.NOSE_BASE),
                new Landmark(new PointF(120 - half, 185), Landmark.LEFT_MOUTH),
                new Landmark(new PointF(120 + half, 185), Landmark.RIGHT_MOUTH)};
        SparseArray<Face> faces = new SparseArray<>();
        // Always id 1, so successive calls describe one face to the processor.
        faces.put(1, new Face(1, new PointF(60, 60), 120, 180, 0, 0, 0, landmarks, new Contour[0],
                leftOpen, rightOpen, -1, -1));
        // Delivered synchronously, as the detector's frame loop would. idle() then runs the UI
        // changes the tracker posted.
        processor.receiveDetections(new Detector.Detections<>(faces, new Frame.Metadata(), true));
        idle();
    }

    private void face(float leftOpen, float rightOpen) {
        // Eyes at x 100 are inside the play area, and the mouth ratio 1.2 is the neutral one used
        // for hits.
        face(100, leftOpen, rightOpen, 1.2f);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game's own timers run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 200 × 50 ms, about 10 seconds of real time, idling the main looper after
        // every sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A new face outside the play area, then back in: the targets start blinking. */
    private void enterPlayArea() throws InterruptedException {
        // Eyes at x 20 lie outside the play area. After 100 ms of real time, the face returns to x
        // 100.
        face(20, 0.9f, 0.9f, 1.2f);
        Thread.sleep(100);
        idle();
        face(0.9f, 0.9f);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Which of the centre, right and left targets show. */
    private String shownTargets() {
        // For example, "falsetruefalse" means only the right target shows.
        return "" + view(R.id.iAmim).isShown() + view(R.id.iAmimR).isShown() + view(R.id.iAmimL).isShown();
    }

    /** A left wink while the centre target is hidden: a miss, which with no hearts ends the game. */
    private Intent missWithNoHearts() throws InterruptedException {
        View center = view(R.id.iAmim);
        await(() -> !center.isShown());
        // A left wink followed by open eyes, so the next gesture starts from a neutral face.
        face(0.1f, 0.9f);
        face(0.9f, 0.9f);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits until the targets have just changed and one shows, so the next blink is a period
     * away, then hits it with its gesture: left wink, right wink or mouth drop.
     */
    private void hitShownTarget() throws InterruptedException {
        View center = view(R.id.iAmim), right = view(R.id.iAmimR);
        String shown = "";
        // Polls every 20 ms for up to 1000 rounds and stops at the first change that leaves a
        // target showing.
        for (int i = 0; i < 1000; i++) {
            String before = shownTargets();
            Thread.sleep(20);
            idle();
            shown = shownTargets();
            if (!shown.equals(before) && shown.contains("true")) {
                break;
            }
        }
        assertTrue(shown.contains("true"));
        // Centre takes a left wink and right takes a right wink. Otherwise the left target shows
        // and takes a mouth drop: ratio 0.9 with both eyes open.
        if (center.isShown()) {
            face(0.1f, 0.9f);
        } else if (right.isShown()) {
            face(0.9f, 0.1f);
        } else {
            face(100, 0.9f, 0.9f, 0.9f);
        }
        face(0.9f, 0.9f);
    }

    private static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static class CircleRecorder extends Canvas {
        /**
         * Only circle centres are kept. Radius and paint are ignored.
         */
        final List<float[]> circles = new ArrayList<>();

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            circles.add(new float[]{x, y});
        }
    }

    /** The frame's left eye (100, 120): the 240 x 320 frame fills the overlay, x mirrored for the front camera. */
    private void assertCircleOnLeftEye() {
        View overlay = view(R.id.faceOverlay);
        // The same mapping as translateX with a 240-wide frame. For example, an overlay width of
        // 480 gives 480 - 200 = 280. The overlay height H gives 120·H/320.
        float x = overlay.getWidth() - 100 * overlay.getWidth() / 240f, y = 120 * overlay.getHeight() / 320f;
        CircleRecorder canvas = new CircleRecorder();
        overlay.draw(canvas);
        boolean found = false;
        for (float[] c : canvas.circles) {
            // Accepts any circle within one pixel in each axis.
            found |= Math.abs(c[0] - x) < 1 && Math.abs(c[1] - y) < 1;
        }
        assertTrue("circle at " + x + "," + y, found);
    }

    @Test
    public void modeAHidesTheScoreViewsAndStartsThePreview() throws Exception {
        // The sticky broadcast is sent before the activity starts, so the activity finds it and
        // shows the low-storage toast.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        start("A", true);
        for (int id : new int[]{R.id.mScore, R.id.heartCnt, R.id.iAmim, R.id.frz, R.id.cFrz}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        assertEquals(View.VISIBLE, view(R.id.chronometer).getVisibility());
        assertEquals(context.getString(R.string.low_storage_error), ShadowToast.getTextOfLatestToast());
        assertTrue(((AdView) view(R.id.adView)).isLoading());
        // Reaches the Camera inside the CameraSource to confirm that its preview is running.
        Camera camera = (Camera) field(field(activity, CameraSource.class), Camera.class);
        assertTrue(shadowOf(camera).isPreviewing());
        view(R.id.bHome).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void winkModesHideTheChronometerAndStoreTheirPace() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("myPrefsKey", Context.MODE_PRIVATE);
        start("B", true);
        assertEquals(View.INVISIBLE, view(R.id.chronometer).getVisibility());
        assertEquals("N", prefs.getString("modeW", null));
        // A second activity in the same test. Mode B stores "N" and mode C stores "F" under
        // "modeW".
        start("C", true);
        assertEquals("F", prefs.getString("modeW", null));
    }

    @Test
    public void deniedCameraShowsASnackbarWhoseOkCloses() throws Exception {
        start("B", false);
        // The rationale is the framework AlertDialog, not the support one used elsewhere.
        android.app.AlertDialog rationale = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the permission request as denied. The snackbar's action must then close the
        // screen.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(context.getString(R.string.no_camera_permission), snackbarText(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staringGameEndsWhenAnEyeCloses() throws Exception {
        start("A", true);
        // Open eyes in the play area show the R.string.msg snackbar and draw the glow circle on
        // the left eye.
        face(0.9f, 0.9f);
        assertEquals(context.getString(R.string.msg), snackbarText(activity));
        assertCircleOnLeftEye();
        face(0.1f, 0.9f);
        // Advances the clock by one second so the delayed game end runs. The end intent carries
        // the time as mm:ss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(OglyEndActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getStringExtra("time").matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void winkGameScoresHitsAndRestartsOnResume() throws Exception {
        start("B", true);
        // With the face outside the play area, R.string.msgw is shown and imgFace appears after
        // the pause. Moving back inside hides it.
        face(20, 0.9f, 0.9f, 1.2f);
        assertEquals(context.getString(R.string.msgw), snackbarText(activity));
        Thread.sleep(100);
        idle();
        assertTrue(view(R.id.imgFace).isShown());
        face(0.9f, 0.9f);
        assertFalse(view(R.id.imgFace).isShown());
        hitShownTarget();
        assertEquals("1", text(R.id.mScore));
        // Pausing and resuming restarts the game, setting both the score and the hearts to 0.
        controller.pause().resume();
        assertEquals("0", text(R.id.mScore));
        assertEquals("0", text(R.id.heartCnt));
    }

    @Test
    public void missWithNoHeartsEndsTheGameWithTheScore() throws Exception {
        start("B", true);
        enterPlayArea();
        Intent end = missWithNoHearts();
        assertEquals(OglyEndActivity.class.getName(), end.getComponent().getClassName());
        // Nothing was hit, so the score sent to the end screen is "0".
        assertEquals("0", end.getStringExtra("score"));
    }

    /** Its own sandbox: the sign-in library keeps the cached account in static state. */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.auth.api.signin.internal")
    public void tierUnlocksItsAchievementWhenSignedIn() throws Exception {
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(),
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        start("C", true);
        enterPlayArea();
        // In mode C a hit adds 5, or nothing if the targets changed first. Ten scoring hits reach
        // 50.
        while (Integer.parseInt(text(R.id.mScore)) < 50) {
            int before = Integer.parseInt(text(R.id.mScore));
            hitShownTarget();
            int after = Integer.parseInt(text(R.id.mScore));
            assertTrue(after == before + 5 || after == before);
        }
        // Gives the delayed level-up its second before checking the snackbar and the first "Games"
        // log line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(context.getString(R.string.levelup), snackbarText(activity));
        assertEquals("unlock " + context.getString(R.string.achievement_hero),
                ShadowLog.getLogsForTag("Games").get(0).msg);
    }

    @Test
    public void freezeHoldsTheTargetsAndSpendsAFreeze() throws Exception {
        start("C", true);
        enterPlayArea();
        View freeze = view(R.id.frz), center = view(R.id.iAmim), right = view(R.id.iAmimR);
        // The freeze count starts at "3x". One click disables the button, shows "2x" and stores 2
        // in Cfrzs.
        assertEquals("3x", text(R.id.cFrz));
        await(() -> center.isShown() || right.isShown());
        boolean centerShown = center.isShown(), rightShown = right.isShown();
        freeze.performClick();
        assertFalse(freeze.isEnabled());
        assertEquals("2x", text(R.id.cFrz));
        assertEquals(2, context.getSharedPreferences("myPrefsKey", Context.MODE_PRIVATE).getInt("Cfrzs", 0));
        face(0.9f, 0.9f);
        // frozen: the glow is drawn around the eyes
        assertCircleOnLeftEye();
        // After 1.5 s of real time the frozen targets must not have changed.
        Thread.sleep(1500);
        idle();
        assertEquals(centerShown, center.isShown());
        assertEquals(rightShown, right.isShown());
        // Three seconds of looper time let the freeze end and the button re-enable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(freeze.isEnabled());
    }
    /** A face tracked anew after a game ended starts the next game, whose freeze ends in blinking. */
    @Test
    public void freezeInTheNextGameLetsTheTargetsBlinkAgain() throws Exception {
        start("B", true);
        enterPlayArea();
        assertNotNull(missWithNoHearts());
        // Several frames with no face let the tracker drop the old face, so the next face starts a
        // new game.
        for (int i = 0; i < 5; i++) {
            processor.receiveDetections(new Detector.Detections<>(new SparseArray<>(), new Frame.Metadata(), true));
        }
        enterPlayArea();
        View center = view(R.id.iAmim), right = view(R.id.iAmimR);
        await(() -> center.isShown() || right.isShown());
        view(R.id.frz).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once the freeze has ended, the targets must change again within await's limit.
        String held = shownTargets();
        await(() -> !held.equals(shownTargets()));
    }
}
