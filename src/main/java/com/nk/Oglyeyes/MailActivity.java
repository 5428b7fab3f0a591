/*
 * Launch screen for the game. It animates three images, opens a link and an intro dialog, and
 * starts OglyEyesActivity with a "mode" extra of "A", "B" or "C" from three buttons. In onCreate
 * it tries a silent games sign-in when no account is cached, and falls back to the interactive
 * chooser, whose result comes back through onActivityResult under request code 111. It reads the
 * "scoreH" best score that OglyEndActivity stores in the shared "myPrefsKey" preferences and asks
 * for an in-app review once that score reaches 10. Each onResume checks for an app update and
 * offers a store link in a snackbar.
 */
package com.nk.Oglyeyes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class MailActivity extends Activity {

    /**
     * All three image views run the same Animation instance loaded in onCreate, so they move in
     * step.
     */
    ImageView imageOne, imageTwo, imageThree;
    Button infoButton;
    Button buttonModeA, buttonModeB, buttonModeC;
    SharedPreferences prefs;
    GoogleSignInAccount signedInAccount;
    /**
     * Created in onCreate. onResume uses it, and onCreate always runs before the first onResume.
     */
    AppUpdateManager updateManager;

    /**
     * Fetches a ReviewInfo asynchronously and launches the review flow over this activity only
     * when the fetch succeeds. A failed request is dropped silently, and the launch task's own
     * result is not observed.
     */
    private void requestReview() {
        final ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(MailActivity.this, reviewInfo);
                }
            }
        });
    }

    /**
     * The account is tried silently first. The interactive chooser opens only when that attempt
     * throws ApiException or the task's isSuccessful() check is false.
     */
    private void checkSignIn() {
        // Uses the same DEFAULT_GAMES_SIGN_IN options as startSignIn, so the silent and
        // interactive attempts ask for the same account configuration.
        GoogleSignInClient client = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        com.google.android.gms.tasks.Task<GoogleSignInAccount> task = client.silentSignIn();
        task.addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<GoogleSignInAccount> task) {
                try {
                    // getResult throws ApiException when the silent attempt failed, which sends
                    // control to the catch block.
                    signedInAccount = task.getResult(ApiException.class);
                    if(!task.isSuccessful()){
                        startSignIn();
                    }
                } catch (ApiException exception) {
                    startSignIn();
                }

            }
        });
    }

    /**
     * Opens the interactive chooser. Its outcome arrives in onActivityResult, which recognises it
     * by the same request code 111.
     */
    private void startSignIn() {
        Intent signInIntent = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();
        startActivityForResult(signInIntent, 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent result){
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 111) {
            // Turns the returned intent into a result. On failure the status message is shown, or
            // the sign_error string when that message is null or empty.
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(result);
            if (signInResult.isSuccess()) {
                signInResult.getSignInAccount();
            } else {
                String message = signInResult.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.sign_error);
                }
                new AlertDialog.Builder(MailActivity.this).setMessage(message).setPositiveButton(android.R.string.ok,null).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode);
        updateManager = AppUpdateManagerFactory.create(this);
        // Sign-in is attempted only when no account is cached, so a player who is already signed
        // in sees no chooser on launch.
        if (GoogleSignIn.getLastSignedInAccount(this)==null){
            checkSignIn();
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.winky6);

        imageOne = findViewById(R.id.a1);
        imageTwo = findViewById(R.id.a2);
        imageThree = findViewById(R.id.a3);
        imageOne.startAnimation(animation);
        imageTwo.startAnimation(animation);
        imageThree.startAnimation(animation);

        TextView instafeed = findViewById(R.id.wlcm);
        instafeed.setSelected(true);
        instafeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent instaIntent = new Intent(Intent.ACTION_VIEW);
                instaIntent.setData(Uri.parse("https://www.instagram.com/example_account/"));
                startActivity(instaIntent);
            }
        });

        infoButton = findViewById(R.id.bInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MailActivity.this);
                builder.setMessage(R.string.intro);
                builder.setPositiveButton(android.R.string.ok, null);
                AlertDialog dialog = builder.show();
                // The dialog's message view exists only after show(), so the movement method is
                // set afterwards. It makes links in the intro text clickable.
                TextView messageText = dialog.findViewById(android.R.id.message);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        buttonModeA = findViewById(R.id.bA);
        buttonModeB = findViewById(R.id.bB);
        buttonModeC = findViewById(R.id.cc);

        // Each mode button passes its letter as the "mode" extra, which OglyEyesActivity reads to
        // choose its layout and face tracker.
        buttonModeA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MailActivity.this, OglyEyesActivity.class).putExtra("mode", "A"));
            }
        });
        buttonModeB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MailActivity.this, OglyEyesActivity.class).putExtra("mode", "B"));
            }
        });
        buttonModeC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MailActivity.this, OglyEyesActivity.class).putExtra("mode", "C"));
            }
        });

        // Same preferences file and "scoreH" key that OglyEndActivity writes. A stored 9 skips the
        // review request, while 10 or more triggers it on every later launch.
        prefs = getSharedPreferences("myPrefsKey", MODE_PRIVATE);
        int scoreH = prefs.getInt("scoreH", 0);
        if (scoreH >= 10) {
            requestReview();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, so coming back to the screen checks again. Only UPDATE_AVAILABLE
        // shows the snackbar; any other state, or a failed task, does nothing.
        updateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // The snackbar is anchored to infoButton and is LENGTH_INDEFINITE, so it stays
                    // until dismissed or its action is tapped. The action opens the store page in
                    // a viewer.
                    Snackbar snackbar = Snackbar.make(infoButton, R.string.update, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.btnUpdate, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                            updateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
                            startActivity(updateIntent);
                        }
                    });
                    snackbar.show();
                }
            }
        });

    }
}
