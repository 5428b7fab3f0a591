/*
 * Shows the result of a finished round and handles what follows it. onCreate reads either an
 * integer "score" extra or a "time" extra and compares it with the best value kept in the
 * "myPrefsKey" preferences. A strictly higher value is stored, a sound plays, and the value goes
 * to the matching leaderboard when a games account is cached. Meanwhile a rewarded video ad loads;
 * when it is ready and canOfferAd is still true, a dialog offers it, and the reward adds three to
 * the stored "Cfrzs" count. The achievements and leaderboard buttons set openLeaderboard and run a
 * silent sign-in; that path and the interactive fallback in onActivityResult both open whichever
 * screen the flag selects.
 */
package com.nk.Oglyeyes;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.text.DecimalFormat;

public class OglyEndActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private MediaPlayer scoreSound;
    private ImageButton achievementsButton, leaderboardButton;
    /**
     * Set by the last tapped button and read only after the asynchronous sign-in completes. It
     * therefore still decides which screen opens after a round trip through the chooser.
     */
    boolean openLeaderboard = false;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private Button retryButton;
    private RewardedVideoAd rewardedAd;
    /**
     * Gates the ad offer dialog. Retry, onStop and the Show Ad button clear it; only the reward
     * dialog's Collect button sets it again.
     */
    boolean canOfferAd = true;
    private GoogleSignInAccount account;

    /**
     * Checks only for a cached account from an earlier sign-in.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Requests a new ad with the rewarded unit id. The outcome arrives through the listener
     * callbacks below.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(getString(R.string.admob_rewardedid), new AdRequest.Builder().build());
    }

    /**
     * Fetches the achievements intent asynchronously and starts it under request code 1, which
     * onActivityResult ignores. If the fetch fails, interactive sign-in starts, and its success
     * reopens achievements because openLeaderboard is still false.
     */
    private void openAchievements(GoogleSignInAccount signedInAccount) {
        Games.getAchievementsClient(this, signedInAccount).getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Intent intent = task.getResult();
                    startActivityForResult(intent, 1);
                } else {
                    startSignIn();
                }
            }
        });
    }

    /**
     * Mirrors openAchievements for the all-leaderboards screen, with the same sign-in fallback on
     * failure.
     */
    private void openLeaderboards(GoogleSignInAccount signedInAccount) {
        Games.getLeaderboardsClient(this, signedInAccount).getAllLeaderboardsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Intent intent = task.getResult();
                    startActivityForResult(intent, 1);
                } else {
                    startSignIn();
                }
            }
        });
    }

    /**
     * Tries the cached account without any UI. On success it stores the account and opens the
     * screen chosen by openLeaderboard; otherwise it falls back to startSignIn.
     */
    private void silentSignIn() {
        GoogleSignInClient client = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        Task<GoogleSignInAccount> task = client.silentSignIn();
        task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                try {
                    // getResult throws ApiException when the silent attempt failed, which lands in
                    // the catch branch.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    OglyEndActivity.this.account = account;
                    if (task.isSuccessful()) {
                        if (openLeaderboard) {
                            openLeaderboards(account);
                        } else {
                            openAchievements(account);
                        }
                    } else {
                        startSignIn();
                    }
                } catch (ApiException exception) {
                    startSignIn();
                }
            }
        });
    }

    private void startSignIn() {
        Intent signInIntent = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();
        startActivityForResult(signInIntent, 111);
    }

    /**
     * Grants the reward by adding 3 to the stored freeze count, with an absent value counted as 3.
     * A first reward therefore stores 6, and a stored 4 becomes 7. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public void awardPowerUp() {

        int pFreeze = prefs.getInt("Cfrzs", 3) + 3;
        editor = prefs.edit();
        editor.putInt("Cfrzs", pFreeze);
        editor.apply();
        AlertDialog.Builder powup = new AlertDialog.Builder(OglyEndActivity.this);
        powup.setMessage(R.string.powup);
        // Collect re-enables the offer, so the next ad, which loads after the video closes, can be
        // offered again.
        powup.setPositiveButton("Collect", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                canOfferAd = true;
            }
        });
        powup.show();
        // scoreSound is null after onDestroy, and MediaPlayer.create returns null when it cannot
        // build a player.
        if (scoreSound != null) {
            scoreSound.start();
        }
    }


    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 111, the sign-in request, is handled. The achievements and leaderboard screens use
        // code 1 and pass through untouched.
        if (requestCode == 111) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (signInResult.isSuccess()) {
                GoogleSignInAccount signedInAccount = signInResult.getSignInAccount();
                // The interactive result becomes the current account, and the screen selected by
                // openLeaderboard opens straight away.
                account = signedInAccount;
                if (openLeaderboard) {
                    openLeaderboards(signedInAccount);
                } else {
                    openAchievements(signedInAccount);
                }
            } else {
                String message = signInResult.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.sign_error);
                }
                new AlertDialog.Builder(OglyEndActivity.this).setMessage(message).setPositiveButton(android.R.string.ok,null).show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end);

        // Initialises the ads SDK before taking the shared rewarded video instance.
        MobileAds.initialize(this, getString(R.string.admob_appid));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is attached before the first load, so load and reward callbacks reach this
        // activity; onRewardedVideoAdClosed() loads the next ad.
        rewardedAd.setRewardedVideoAdListener(this);
        loadRewardedAd();

        achievementsButton = findViewById(R.id.btnAch);
        leaderboardButton = findViewById(R.id.btnLB);

        TextView scoreText = findViewById(R.id.iText);
        TextView highText = findViewById(R.id.iHigh);

        retryButton = findViewById(R.id.bRetry);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canOfferAd = false;
                finish();
            }
        });
        Intent intent = getIntent();

        // One extra is expected: "score" for counted rounds or "time" for timed ones. With
        // neither, onCreate returns early and the score texts keep their layout values.
        String score = intent.getStringExtra("score");
        prefs = getSharedPreferences("myPrefsKey", MODE_PRIVATE);

        achievementsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLeaderboard = false;
                silentSignIn();
            }
        });
        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLeaderboard = true;
                silentSignIn();
            }
        });

        scoreSound = MediaPlayer.create(this, R.raw.high);

        // Integer path. Only a strictly greater value beats the stored best: with a stored 12, a
        // 15 is saved and shown as a new high, while a 12 shows " HIGH: 12".
        if (score != null) {
            int scoreH = prefs.getInt("scoreH", 0);
            int newScore = Integer.parseInt(score);
            if (newScore > scoreH) {
                editor = prefs.edit();
                editor.putInt("scoreH", newScore);
                editor.apply();
                scoreText.setText(" SCORE: " + newScore);
                highText.setText(" * NEW HIGH * ");
                scoreSound.start();
                if (isSignedIn()) {
                    GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    // Only a new best reaches the winkers leaderboard, submitted with the cached
                    // account.
                    Games.getLeaderboardsClient(this, signedInAccount).submitScore(getString(R.string.leaderboard_top_winkers), newScore);
                }
            } else {
                scoreText.setText(" SCORE: " + newScore);
                highText.setText(" HIGH: " + scoreH);
            }
        } else {
            score = intent.getStringExtra("time");
            if (score == null) {
                return;
            }
            // The best time is a float under "time" with a default of 0, and a larger value counts
            // as better.
            float scoreH = prefs.getFloat("time", 0);
            // Replaces the colon with a decimal point so the text parses as a float: "01:25"
            // becomes "01.25" and parses as 1.25.
            score = score.replace(':', '.');
            float newScore = Float.parseFloat(score);
            // Pads both sides to two digits, so 1.25 is shown as "01.25".
            DecimalFormat df = new DecimalFormat("00.00");

            if (newScore > scoreH) {
                editor = prefs.edit();
                editor.putFloat("time", newScore);
                editor.apply();
                scoreText.setText(" TIME: " + df.format(newScore) + "s");
                highText.setText(" * NEW HIGH * ");
                scoreSound.start();
                if (isSignedIn()) {
                    // time text is mm.ss; the leaderboard takes milliseconds
                    int mins = Integer.parseInt(score.substring(0, 2));
                    // Seconds are characters 3 and 4, after the separator. For "01.25", mins 1 and
                    // secs 25 give 60000 + 25000 = 85000 ms.
                    int secs = Integer.parseInt(score.substring(3, 5));
                    long scoreMillis = mins * 60 * 1000 + secs * 1000;
                    GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    Games.getLeaderboardsClient(this, signedInAccount).submitScore(getString(R.string.leaderboard_top_holders), scoreMillis);
                }
            } else {
                scoreText.setText(" TIME: " + df.format(newScore) + "s");
                highText.setText(" HIGH: " + df.format(scoreH) + "s");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An ad that finishes loading while the screen is stopped then opens no dialog.
        canOfferAd = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scoreSound != null) {
            scoreSound.release();
            scoreSound = null;
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loading the next ad on close is what lets a later offer appear once Collect resets
        // canOfferAd.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The ad is offered only while canOfferAd holds. Cancel leaves the ad loaded and the flag
        // unchanged.
        if (canOfferAd) {
            AlertDialog.Builder freezeAd = new AlertDialog.Builder(OglyEndActivity.this);
            freezeAd.setMessage(R.string.watchvid);
            freezeAd.setPositiveButton("Show Ad", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before showing, so no further offer appears until the reward
                    // dialog's Collect sets it again.
                    canOfferAd = false;
                    rewardedAd.show();
                }
            });
            freezeAd.setNegativeButton("Cancel", null);
            freezeAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewarded(RewardItem reward) {
        // The reward item's type and amount are not read; every reward grants the fixed +3 from
        // awardPowerUp.
        awardPowerUp();
    }
}
