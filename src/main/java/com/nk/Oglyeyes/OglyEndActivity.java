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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;

import java.text.DecimalFormat;

/**
 * Result screen. It shows the "score" or "time" extra against the stored best, saves a new best,
 * posts it to a leaderboard when signed in, and offers a rewarded ad that adds 3 to "Cfrzs".
 */
public class OglyEndActivity extends AppCompatActivity implements com.google.android.gms.ads.n.c {

    private MediaPlayer scoreSound;
    private ImageButton achievementsButton, leaderboardButton;
    /**
     * Remembers which button was pressed, so the matching screen opens after either silent or
     * interactive sign-in.
     */
    boolean openLeaderboard = false;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private Button retryButton;
    private com.google.android.gms.ads.n.b_2 rewardedAd;
    /**
     * Cleared by Retry, by onStop and by accepting the ad. Set again only when the user taps
     * Collect on the reward dialog.
     */
    boolean canOfferAd = true;
    private GoogleSignInAccount account;

    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    private void loadRewardedAd() {
        rewardedAd.a(getString(R.string.admob_rewardedid), new AdRequest.Builder().d());
    }

    private void openAchievements(GoogleSignInAccount signedInAccount) {
        Games.a(this, signedInAccount).q().b(new b.a.b.a.g.a_2<Intent>() {
            @Override
            public void a(b.a.b.a.g.c<Intent> task) {
                if (task.g()) {
                    Intent intent = task.e();
                    // Request code 1 is not examined in onActivityResult; only 111 is handled
                    // there.
                    startActivityForResult(intent, 1);
                } else {
                    // The sign-in result comes back through onActivityResult, which reopens the
                    // screen chosen by openLeaderboard.
                    startSignIn();
                }
            }
        });
    }

    private void openLeaderboards(GoogleSignInAccount signedInAccount) {
        Games.c(this, signedInAccount).q().b(new b.a.b.a.g.a_2<Intent>() {
            @Override
            public void a(b.a.b.a.g.c<Intent> task) {
                if (task.g()) {
                    Intent intent = task.e();
                    startActivityForResult(intent, 1);
                } else {
                    startSignIn();
                }
            }
        });
    }

    private void silentSignIn() {
        GoogleSignInClient client = GoogleSignIn.getClient(this, GoogleSignInOptions.p);
        b.a.b.a.g.c<GoogleSignInAccount> task = client.r();
        task.a(this, new b.a.b.a.g.a_2<GoogleSignInAccount>() {
            @Override
            public void a(b.a.b.a.g.c<GoogleSignInAccount> task) {
                try {
                    GoogleSignInAccount account = task.f(ApiException.class);
                    OglyEndActivity.this.account = account;
                    if (task.g()) {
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
        Intent signInIntent = GoogleSignIn.getClient(this, GoogleSignInOptions.p).q();
        // Must match the 111 checked in onActivityResult.
        startActivityForResult(signInIntent, 111);
    }

    public void awardPowerUp() {

        // With no stored value the count starts at 3, so the first reward leaves 6; each later
        // reward adds 3 more.
        int pFreeze = prefs.getInt("Cfrzs", 3) + 3;
        editor = prefs.edit();
        editor.putInt("Cfrzs", pFreeze);
        editor.apply();
        AlertDialog.Builder powup = new AlertDialog.Builder(OglyEndActivity.this);
        powup.f(R.string.powup);
        powup.j("Collect", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                canOfferAd = true;
            }
        });
        powup.n();
        // MediaPlayer.create returns null when the sound cannot be prepared.
        if (scoreSound != null) {
            scoreSound.start();
        }
    }


    @Override
    public void W(int i) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            GoogleSignInResult signInResult = b.a.b.a.d.a.a_2.h.a(data);
            if (signInResult.b()) {
                GoogleSignInAccount signedInAccount = signInResult.a();
                account = signedInAccount;
                if (openLeaderboard) {
                    openLeaderboards(signedInAccount);
                } else {
                    openAchievements(signedInAccount);
                }
            } else {
                String message = signInResult.j().Q();
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.sign_error);
                }
                new AlertDialog.Builder(OglyEndActivity.this).g(message).i(android.R.string.ok,null).n();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end);

        MobileAds.b(this, getString(R.string.admob_appid));
        rewardedAd = MobileAds.a(this);
        // The listener is attached before the first load, so load and reward callbacks reach this
        // activity; x() loads the next ad.
        rewardedAd.b(this);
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

        // "score" takes priority over "time"; with neither extra the labels are left untouched.
        if (score != null) {
            int scoreH = prefs.getInt("scoreH", 0);
            // The extra must be decimal integer text, or parseInt throws.
            int newScore = Integer.parseInt(score);
            // Only a strictly greater score replaces the best; a tie shows HIGH.
            if (newScore > scoreH) {
                editor = prefs.edit();
                editor.putInt("scoreH", newScore);
                editor.apply();
                scoreText.setText(" SCORE: " + newScore);
                highText.setText(" * NEW HIGH * ");
                scoreSound.start();
                if (isSignedIn()) {
                    GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    Games.c(this, signedInAccount).r(getString(R.string.leaderboard_top_winkers), newScore);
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
            float scoreH = prefs.getFloat("time", 0);
            // "01:30" becomes "01.30" and parses as 1.30, so larger values mean longer times as
            // long as seconds stay two digits.
            score = score.replace(':', '.');
            float newScore = Float.parseFloat(score);
            // Pads to two digits on each side, e.g. 1.3 is shown as "01.30".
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
                    int secs = Integer.parseInt(score.substring(3, 5));
                    // For "01.30": 1*60*1000 + 30*1000 = 90000 ms. This needs exactly two-digit
                    // minutes and seconds, at positions 0–1 and 3–4.
                    long scoreMillis = mins * 60 * 1000 + secs * 1000;
                    GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    Games.c(this, signedInAccount).r(getString(R.string.leaderboard_top_holders), scoreMillis);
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
        // Leaving the screen stops any later ad-loaded callback from popping the offer dialog.
        canOfferAd = false;
    }

    @Override
    public void v() {

    }

    @Override
    public void x() {
        loadRewardedAd();
    }

    @Override
    public void y() {

    }

    @Override
    public void y0() {
        // Accepting clears the gate, so the offer is not repeated until the reward is collected.
        if (canOfferAd) {
            AlertDialog.Builder freezeAd = new AlertDialog.Builder(OglyEndActivity.this);
            freezeAd.f(R.string.watchvid);
            freezeAd.l("Show Ad", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    canOfferAd = false;
                    rewardedAd.e();
                }
            });
            freezeAd.h("Cancel", null);
            freezeAd.n();
        }
    }

    @Override
    public void z() {

    }

    @Override
    public void z0(com.google.android.gms.ads.n.a_2 win) {
        awardPowerUp();
    }
}
