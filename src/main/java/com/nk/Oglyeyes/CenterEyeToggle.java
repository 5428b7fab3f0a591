/*
 * Shows or hides the centre target with even odds, once BlinkTask has posted it to the UI thread.
 */
package com.nk.Oglyeyes;

import android.view.View;

import java.util.Random;

class CenterEyeToggle implements Runnable {
    final BlinkTask blinkTask;
    final Random random;

    CenterEyeToggle(BlinkTask task, Random random) {
        blinkTask = task;
        this.random = random;
    }

    @Override
    public void run() {
        int visibility = random.nextBoolean() ? View.INVISIBLE : View.VISIBLE;
        // The spawn animation plays only when a hidden target turns visible, not when it stays
        // shown.
        if (!blinkTask.eyeCenter.isShown() && visibility == View.VISIBLE) {
            blinkTask.eyeCenter.startAnimation(blinkTask.game.spawnAnimation);
        }
        blinkTask.eyeCenter.setVisibility(visibility);
    }
}
