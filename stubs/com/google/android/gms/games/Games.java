/*
 * Stand-in for Google Play Games services (play-services-games), which no registry here serves.
 * It holds only what the app calls: the two screens come back as completed tasks holding an Intent
 * for the Play Games screen, and unlocks and scores are recorded as one log line each under the
 * tag "Games". No server, no storage.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Games {
    private static final String TAG = "Games";

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static final class AchievementsClient {
        public Task<Intent> getAchievementsIntent() {
            return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
        }

        /**
         * This stub only logs the id, unlike Play Games services, which records the unlock for the
         * signed-in player.
         */
        public void unlock(String id) {
            Log.i(TAG, "unlock " + id);
        }
    }

    public static final class LeaderboardsClient {
        public Task<Intent> getAllLeaderboardsIntent() {
            return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
        }

        public void submitScore(String id, long score) {
            Log.i(TAG, "submitScore " + id + " " + score);
        }
    }

    public static final class GamesClient {
        /**
         * The body is empty and ignores the view, unlike the real client, which shows Play Games
         * popups over it.
         */
        public void setViewForPopups(View view) {
        }
    }
}
