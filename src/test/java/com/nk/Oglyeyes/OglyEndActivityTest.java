/*
 * Robolectric tests for OglyEndActivity. Each test builds the activity with a "score" or "time"
 * extra, or none, and checks three things: the best value in "myPrefsKey", the texts shown, and
 * whether the end sound plays. Game service calls are checked through log lines under the tag
 * "Games". Sign-in, the rewarded-ad dialogs and retry are driven by calling the activity's
 * callbacks directly and clicking dialog buttons. Tests that need a signed-in account use their
 * own @Config so the account stored by signIn() cannot leak into other tests.
 */
package com.nk.Oglyeyes;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class OglyEndActivityTest {
    private static final String SIGNED_IN = "com.google.android.gms.auth.api.signin.internal";
    private MediaPlayer sound;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Every data source reports a 100 ms duration with no preparation delay, so players the
        // activity creates can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The listener overwrites sound on each creation, so sound is the most recently created
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPrefsKey", Context.MODE_PRIVATE);
    }

    private static OglyEndActivity start(String... extra) {
        // extra is one key and value. Any further arguments are ignored, and no arguments give an
        // empty intent.
        Intent intent = extra.length == 0 ? new Intent() : new Intent().putExtra(extra[0], extra[1]);
        // setup() runs create, start and resume, and makes the activity visible.
        return Robolectric.buildActivity(OglyEndActivity.class, intent).setup().get();
    }

    /** Tests that call this run in a sandbox of their own: the sign-in library keeps the account in static state. */
    private static void signIn() {
        // Saves a default account as the cached sign-in, so the activity finds itself signed in.
        Storage.getInstance(RuntimeEnvironment.getApplication()).saveDefaultGoogleSignInAccount(
                GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertGames(String... lines) {
        // The whole list is compared in order, so calling assertGames() with no arguments asserts
        // that nothing was logged.
        List<String> logged = ShadowLog.getLogsForTag("Games").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(asList(lines), logged);
    }

    private static void idle() {
        // Runs only the tasks already due. The clock does not advance, so delayed work stays
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(String label) {
        // The label is checked before clicking, so a different dialog fails the test instead of
        // being dismissed.
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(label, button.getText().toString());
        button.performClick();
        idle();
    }

    private static void answerSignInAfter(OglyEndActivity a, int button, String screen) {
        a.findViewById(button).performClick();
        // Delivers a successful sign-in answer as the sign-in screen would. The activity should
        // then open the games screen that belongs to the button pressed, with request code 1.
        a.onActivityResult(111, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.createDefault())
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        idle();
        IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_" + screen, opened.intent.getAction());
        assertEquals(1, opened.requestCode);
    }

    @Test
    @Config(instrumentedPackages = SIGNED_IN)
    public void higherScoreIsSavedShownPlayedAndSubmitted() {
        // Best 4, new 5: the score is higher, so 5 is saved, marked new high, played, and
        // submitted once with the leaderboard id.
        prefs.edit().putInt("scoreH", 4).commit();
        signIn();
        OglyEndActivity a = start("score", "5");
        assertEquals(5, prefs.getInt("scoreH", 0));
        assertEquals(" SCORE: 5", text(a, R.id.iText));
        assertEquals(" * NEW HIGH * ", text(a, R.id.iHigh));
        assertTrue(sound.isPlaying());
        assertGames("submitScore " + a.getString(R.string.leaderboard_top_winkers) + " 5");
    }

    @Test
    @Config(instrumentedPackages = SIGNED_IN)
    public void tiedScoreShowsTheBestAndIsNotSubmitted() {
        // A tie (5 and 5) is not new. The stored best is shown and nothing is submitted.
        prefs.edit().putInt("scoreH", 5).commit();
        signIn();
        OglyEndActivity a = start("score", "5");
        assertEquals(" HIGH: 5", text(a, R.id.iHigh));
        assertGames();
    }

    @Test
    public void higherScoreIsNotSubmittedWhenSignedOut() {
        // With nothing stored, a score of 1 counts as new high, but no account means nothing is
        // logged.
        OglyEndActivity a = start("score", "1");
        assertEquals(" * NEW HIGH * ", text(a, R.id.iHigh));
        assertGames();
    }

    @Test
    @Config(instrumentedPackages = SIGNED_IN)
    public void longerTimeIsSavedShownPlayedAndSubmittedInMillis() {
        // "01:30" is stored as 1.30f and beats 1.15f. The submission is in milliseconds: 1 × 60000
        // + 30 × 1000 = 90000.
        prefs.edit().putFloat("time", 1.15f).commit();
        signIn();
        OglyEndActivity a = start("time", "01:30");
        assertEquals(1.30f, prefs.getFloat("time", 0), 0);
        assertEquals(" TIME: 01.30s", text(a, R.id.iText));
        assertEquals(" * NEW HIGH * ", text(a, R.id.iHigh));
        assertTrue(sound.isPlaying());
        assertGames("submitScore " + a.getString(R.string.leaderboard_top_holders) + " 90000");
    }

    @Test
    @Config(instrumentedPackages = SIGNED_IN)
    public void shorterTimeShowsTheBestAndSavesNothing() {
        // 2.5f beats 1.30f, so the stored best is kept and shown as "02.50s".
        prefs.edit().putFloat("time", 2.5f).commit();
        signIn();
        OglyEndActivity a = start("time", "01:30");
        assertEquals(2.5f, prefs.getFloat("time", 0), 0);
        assertEquals(" HIGH: 02.50s", text(a, R.id.iHigh));
        assertGames();
    }

    @Test
    public void signInAnswerOpensTheScreenOfTheButtonPressed() {
        OglyEndActivity a = start();
        // The same activity serves both buttons, so each answer must open the screen of the most
        // recent button press.
        answerSignInAfter(a, R.id.btnLB, "LEADERBOARDS");
        answerSignInAfter(a, R.id.btnAch, "ACHIEVEMENTS");
    }

    @Test
    public void failedSignInShowsItsMessageOrTheFallback() {
        OglyEndActivity a = start();
        // As on the menu screen: the status message is shown when present, otherwise
        // R.string.sign_error.
        a.onActivityResult(111, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501, "cancelled")));
        assertEquals("cancelled", message());
        a.onActivityResult(111, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(a.getString(R.string.sign_error), message());
    }

    @Test
    public void rewardedAdIsOfferedShownAndRewarded() {
        OglyEndActivity a = start();
        // The ad listener is called directly as if an ad had loaded. The activity should offer it
        // in a dialog with "Show Ad" and "Cancel".
        a.onRewardedVideoAdLoaded();
        assertEquals(a.getString(R.string.watchvid), message());
        assertEquals("Cancel", ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click("Show Ad");
        // A load while the ad is being shown must not open a new offer. The latest dialog is still
        // the dismissed offer.
        a.onRewardedVideoAdLoaded();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With empty preferences, the reward should leave Cfrzs at 6, show the power-up dialog and
        // play the sound.
        a.onRewarded(null);
        assertEquals(6, prefs.getInt("Cfrzs", 0));
        assertEquals(a.getString(R.string.powup), message());
        assertTrue(sound.isPlaying());
        click("Collect");
        // After "Collect", offers appear again on the next load.
        a.onRewardedVideoAdLoaded();
        assertEquals(a.getString(R.string.watchvid), message());
    }

    @Test
    public void retryClosesTheScreenAndStopsOffers() {
        OglyEndActivity a = start();
        a.findViewById(R.id.bRetry).performClick();
        assertTrue(a.isFinishing());
        // After retry, a loaded ad opens no dialog at all; none was shown during the whole test.
        a.onRewardedVideoAdLoaded();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
