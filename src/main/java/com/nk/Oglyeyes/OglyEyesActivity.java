/*
 * Runs a face-tracking game round on the front camera. onCreate reads the "mode" extra, adjusts
 * the on-screen views for it, records "N" or "F" under "modeW" for modes B and C, loads four
 * sounds and then asks for camera permission. The camera source is built with a face detector that
 * hands the largest face to a mode-specific Tracker: WinkGameHandler for A and EyeGameScreen for B
 * and C, each given the overlay, views and sounds. onResume rebuilds the source, starts the
 * preview once permission is held, and resets the score, heart count and chronometer. onPause
 * stops the preview, and onDestroy releases the source and the players.
 */
package com.nk.Oglyeyes;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.nk.Oglyeyes.ui.camera.CameraSourcePreview;
import com.nk.Oglyeyes.ui.camera.GraphicOverlay;

import java.io.IOException;

public final class OglyEyesActivity extends AppCompatActivity {

    /**
     * Rebuilt by startCamera. It is null before permission is granted and after a preview start
     * fails.
     */
    private CameraSource cameraSource = null;
    ImageView animImage;
    TextView scoreText, heartCountText;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay faceOverlay;
    Chronometer timer;
    /**
     * Request code that onRequestPermissionsResult matches.
     */
    private static final int CAMERA_PERMISSION = 2;
    private MediaPlayer ouchSound, cooSound, kissSound, levelUpSound;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Replaced in onCreate by the intent's "mode" extra before any detector is built.
     */
    String mode = "B";
    private Button homeButton;

    /**
     * Set once permission is known to be held. onResume builds and starts the camera only while it
     * is true.
     */
    private boolean cameraPermissionGranted = false;

    /**
     * Builds the source but does not start it; startCameraPreview attaches it to the preview. It
     * uses the application context and a detector wired to the current mode's tracker.
     */
    private void startCamera() {
        Context context = getApplicationContext();
        FaceDetector detector = createFaceDetector(context);

        // Asks for the front camera at 320x240 and 60 fps with autofocus. The camera source picks
        // the nearest values the device supports.
        CameraSource.Builder builder = new CameraSource.Builder(context, detector).setFacing(CameraSource.CAMERA_FACING_FRONT).setRequestedPreviewSize(320, 240).setRequestedFps(60.0f).setAutoFocusEnabled(true);

        cameraSource = builder.build();
    }

    private FaceDetector createFaceDetector(Context context) {
        // Landmarks and classifications are turned on for the trackers, and faces narrower than
        // 0.35 of the image width are not detected.
        FaceDetector.Builder builder = new FaceDetector.Builder(context)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setTrackingEnabled(true)
                .setMode(FaceDetector.FAST_MODE)
                .setProminentFaceOnly(true)
                .setMinFaceSize(0.35f);

        FaceDetector detector = builder.build();

        Tracker<Face> processor;
        // "B" and "C" share EyeGameScreen; onCreate stores "N" or "F" under "modeW" for them.
        // Any other value gets mode A's tracker.
        switch (mode) {
            case "A":
                // The wink tracker takes animImage and the chronometer, so onCreate must bind both
                // before this runs.
                processor = new WinkGameHandler(faceOverlay, animImage,timer,this, ouchSound);
                break;
            case "B":
            case "C":
                processor = new EyeGameScreen(faceOverlay, this, ouchSound, cooSound, kissSound, levelUpSound);
                break;
            default:
                processor = new WinkGameHandler(faceOverlay, animImage,timer,this, ouchSound);
        }
        // Only the largest face reaches the tracker, so other faces in view do not affect a round.
        detector.setProcessor(new LargestFaceFocusingProcessor.Builder(detector, processor).build());

        // When the detector is not yet usable, a toast is shown only if device storage is low.
        if (!detector.isOperational()) {
            Log.w("oglyEyes", "Face detector dependencies are not yet available.");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A null receiver returns the current sticky broadcast without registering anything,
            // so a non-null result means the low-storage broadcast is in effect.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("oglyEyes", getString(R.string.low_storage_error));
            }
        }

        return detector;
    }

    /**
     * There are three outcomes. If permission is already granted, the camera is built at once. If
     * the platform says a rationale should be shown, the system request is made directly.
     * Otherwise the rationale dialog appears first, and its OK makes the request.
     */
    private void requestCameraPermission() {
        Log.w("oglyEyes", "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = true;
            startCamera();
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, CAMERA_PERMISSION);
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Wink Wink....")
                .setMessage(R.string.permission_camera_rationale)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(OglyEyesActivity.this, permissions,
                                CAMERA_PERMISSION);
                    }
                })
                .show();
    }

    /**
     * Does nothing while no source exists, for example before permission is granted.
     */
    private void startCameraPreview() {
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource, faceOverlay);
            } catch (IOException e) {
                // The source gets release() and is cleared, so onResume builds a fresh one and onDestroy
                // skips it.
                Log.e("oglyEyes", "Unable to start camera...", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);

        homeButton = findViewById(R.id.bHome);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        cameraPreview = findViewById(R.id.preview);
        faceOverlay = findViewById(R.id.faceOverlay);
        animImage = findViewById(R.id.iAmim);
        ImageView animImageR = findViewById(R.id.iAmimR);
        ImageView animImageL = findViewById(R.id.iAmimL);
        ImageView score = findViewById(R.id.iScore);
        timer = findViewById(R.id.chronometer);
        scoreText = findViewById(R.id.mScore);
        heartCountText = findViewById(R.id.heartCnt);

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        prefs = getSharedPreferences("myPrefsKey", MODE_PRIVATE);

        // Mode A hides the score, heart, freeze and side image views and stretches animImage to
        // fill its parent. B and C hide the chronometer and store their variant under "modeW" for
        // EyeGameScreen.
        switch (mode) {
            case "A":
                scoreText.setVisibility(View.INVISIBLE);
                heartCountText.setVisibility(View.INVISIBLE);
                animImage.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams fillParent = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                animImage.setLayoutParams(fillParent);
                animImageR.setVisibility(View.INVISIBLE);
                animImageL.setVisibility(View.INVISIBLE);
                findViewById(R.id.frz).setVisibility(View.INVISIBLE);
                findViewById(R.id.cFrz).setVisibility(View.INVISIBLE);
                break;
            case "B":
                timer.setVisibility(View.INVISIBLE);
                editor = prefs.edit();
                editor.putString("modeW", "N");
                editor.apply();
                break;
            case "C":
                timer.setVisibility(View.INVISIBLE);
                editor = prefs.edit();
                editor.putString("modeW", "F");
                editor.apply();
                break;
        }

        MobileAds.initialize(this, getString(R.string.admob_appid));
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.winky4);
        score.startAnimation(animation);

        // The sounds are created before requestCameraPermission, because a permission that is
        // already granted builds the trackers immediately and they take these players.
        ouchSound = MediaPlayer.create(this, R.raw.auch);
        cooSound = MediaPlayer.create(this, R.raw.coo_coo);
        kissSound = MediaPlayer.create(this, R.raw.kiss);
        levelUpSound = MediaPlayer.create(this, R.raw.levelup);

        // Must come after the view, mode and sound setup above, since it can call startCamera
        // straight away.
        requestCameraPermission();

        // Games pop-ups are routed to the gps_popup view only when an account is cached.
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signedInAccount != null) {
            Games.getGamesClient(this, signedInAccount)
                    .setViewForPopups(findViewById(R.id.gps_popup));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
        // Each player is released and set to null so that the null checks treat it as gone.
        if (ouchSound != null) {
            ouchSound.release();
            ouchSound = null;
        }
        if (cooSound != null) {
            cooSound.release();
            cooSound = null;
        }
        if (kissSound != null) {
            kissSound.release();
            kissSound = null;
        }
        if (levelUpSound != null) {
            levelUpSound.release();
            levelUpSound = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview stops here and restarts in onResume with a freshly built source.
        cameraPreview.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Other request codes are passed to the superclass.
        if (requestCode != CAMERA_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array means the request was interrupted, and it is treated as a denial
        // here.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = true;
            startCamera();
            return;
        }

        // Without permission the round cannot run, so the indefinite snackbar's OK closes the
        // activity.
        Snackbar snackBar = Snackbar.make(faceOverlay, R.string.no_camera_permission,
                Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction(R.string.ok, new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        snackBar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The previous source gets release() before startCamera replaces it, the same call onDestroy
        // makes.
        if (cameraSource != null) {
            cameraSource.release();
        }
        // A source built in onCreate or onRequestPermissionsResult was released above and is
        // replaced here, so each resume runs a newly built source.
        if (cameraPermissionGranted) {
            startCamera();
            startCameraPreview();
        }
        // The score and heart texts restart at "0" on every resume, including a return from the
        // background.
        scoreText.setText("0");
        heartCountText.setText("0");
        // Setting the base to the current time makes the chronometer count from zero.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }
}
