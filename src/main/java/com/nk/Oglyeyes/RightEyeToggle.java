/*
 * Shows or hides the right target, which a right-eye wink hits, with even odds on the UI thread.
 */
package com.nk.Oglyeyes;

import android.view.View;

import java.util.Random;

class RightEyeToggle implements Runnable {
    final BlinkTask blinkTask;
    final Random random;

    RightEyeToggle(BlinkTask task, Random random) {
        blinkTask = task;
        this.random = random;
    }

    @Override
    public void run() {
        int visibility = random.nextBoolean() ? View.INVISIBLE : View.VISIBLE;
        // The spawn animation plays only on a hidden-to-visible change, not when the target stays
        // visible.
        if (!blinkTask.eyeRight.isShown() && visibility == View.VISIBLE) {
            blinkTask.eyeRight.startAnimation(blinkTask.game.spawnAnimation);
        }
        blinkTask.eyeRight.setVisibility(visibility);
    }
}
