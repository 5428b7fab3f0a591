/*
 * Shows or hides the left target with even odds, once BlinkTask has posted it to the UI thread.
 */
package com.nk.Oglyeyes;

import android.view.View;

import java.util.Random;

class LeftEyeToggle implements Runnable {
    final BlinkTask blinkTask;
    final Random random;

    LeftEyeToggle(BlinkTask task, Random random) {
        blinkTask = task;
        this.random = random;
    }

    @Override
    public void run() {
        int visibility = random.nextBoolean() ? View.INVISIBLE : View.VISIBLE;
        // isShown() is false while the target is hidden, so the spawn animation runs only when it
        // reappears.
        if (!blinkTask.eyeLeft.isShown() && visibility == View.VISIBLE) {
            blinkTask.eyeLeft.startAnimation(blinkTask.game.spawnAnimation);
        }
        blinkTask.eyeLeft.setVisibility(visibility);
    }
}
