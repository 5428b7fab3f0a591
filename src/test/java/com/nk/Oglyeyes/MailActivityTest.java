/*
 * Robolectric tests for MailActivity. The two factory shadows replace the library's static create
 * methods, so the activity receives this class's fakes. setUp rebuilds those fakes before every
 * test, so no state leaks between tests. Each test launches the activity and lets the main looper
 * run long enough for posted work and task listeners to finish. The tests then check started
 * intents, dialogs, snackbars or the recorded review calls.
 */
package com.nk.Oglyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.time.Duration;

import com.google.android.gms.common.api.Status;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shadows only apply to library classes inside instrumentedPackages, which is why both update
 * and review packages are listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MailActivityTest.UpdateStore.class, MailActivityTest.ReviewStore.class},
        instrumentedPackages = {"com.google.android.play.core.appupdate",
                "com.google.android.play.core.review"})
public class MailActivityTest {
    // updates and reviews are static because the shadows' static create methods cannot reach
    // instance fields. setUp replaces both for each test.
    static FakeAppUpdateManager updates;
    static Reviews reviews;

    @Implements(AppUpdateManagerFactory.class)
    public static class UpdateStore {
        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Every caller gets the same fake, whatever the context.
            return updates;
        }
    }

    @Implements(ReviewManagerFactory.class)
    public static class ReviewStore {
        @Implementation
        protected static ReviewManager create(Context context) {
            return reviews;
        }
    }

    // Records that the review flow was requested and which activity it was launched on, then
    // delegates so the fake's tasks still complete.
    static class Reviews extends FakeReviewManager {
        boolean requested;
        Activity launchedOn;

        Reviews() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            requested = true;
            return super.requestReviewFlow();
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
            launchedOn = activity;
            return super.launchReviewFlow(activity, info);
        }
    }

    @Before
    public void setUp() {
        updates = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        reviews = new Reviews();
    }

    private static MailActivity launch() {
        MailActivity activity = Robolectric.setupActivity(MailActivity.class);
        // Advances the looper clock by ten seconds and runs everything posted or due within it, so
        // task listeners on the fakes have run before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return activity;
    }

    private static void assertViewStarted(Activity activity, String url) {
        // Takes and removes the next started intent. If there is none, the null makes the test
        // fail on getAction.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    private static TextView dialogMessage() {
        // The dialog is the support AlertDialog, and its message view uses the framework id
        // android.R.id.message.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
    }

    @Test
    public void modeButtonsStartTheGameInTheirMode() {
        MailActivity activity = launch();
        // buttons and modes are paired by index: the first button should start mode "A", and so
        // on.
        int[] buttons = {R.id.bA, R.id.bB, R.id.cc};
        String[] modes = {"A", "B", "C"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each call consumes one intent, so every loop pass reads the intent from its own
            // click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(OglyEyesActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(modes[i], started.getStringExtra("mode"));
        }
    }

    @Test
    public void infoShowsIntroWithTappableLinks() {
        launch().findViewById(R.id.bInfo).performClick();
        TextView message = dialogMessage();
        // Only the plain text is compared here. The link is checked separately through its span.
        assertEquals(RuntimeEnvironment.getApplication().getText(R.string.intro).toString(),
                message.getText().toString());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        // The intro must carry exactly one URLSpan, and the LinkMovementMethod makes it tappable.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void welcomeTextOpensThePage() {
        MailActivity activity = launch();
        activity.findViewById(R.id.wlcm).performClick();
        assertViewStarted(activity, "https://www.instagram.com/example_account/");
    }

    @Test
    public void failedSignInShowsItsMessageOrTheFallback() {
        MailActivity activity = launch();
        // Launching alone starts no activity, so the result delivered below is the only trigger.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A status with a message shows that message. The next status has none, so the dialog
        // falls back to R.string.sign_error.
        activity.onActivityResult(111, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501, "cancelled")));
        assertEquals("cancelled", dialogMessage().getText().toString());
        activity.onActivityResult(111, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(activity.getString(R.string.sign_error),
                dialogMessage().getText().toString());
    }

    @Test
    public void reviewIsRequestedAndLaunchedFromScoreTen() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activity launched next reads the value. A score of
        // 9 must not request a review.
        app.getSharedPreferences("myPrefsKey", Context.MODE_PRIVATE).edit()
                .putInt("scoreH", 9).commit();
        launch();
        assertFalse(reviews.requested);
        app.getSharedPreferences("myPrefsKey", Context.MODE_PRIVATE).edit()
                .putInt("scoreH", 10).commit();
        MailActivity activity = launch();
        assertTrue(reviews.requested);
        assertSame(activity, reviews.launchedOn);
    }

    @Test
    public void availableUpdateShowsNoticeThatOpensStore() {
        // Marks an update available in the fake before launch, so the activity's update check
        // finds it.
        updates.setUpdateAvailable(2);
        MailActivity activity = launch();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.update), text.getText().toString());
        // The snackbar action should open the app's store page in a view intent.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertViewStarted(activity,
                "https://play.google.com/store/apps/details?id=com.example.app");
    }
}
