/*
 * Randomly blinks the three eye targets: EyeGameScreen.startBlinkTimer schedules it every
 * spawnDelay ms. Each run, unless the face is outside the play area, picks one target with equal
 * odds and hands it to that target's toggle.
 */
package com.nk.Oglyeyes;

import android.widget.ImageView;

import java.util.Random;
import java.util.TimerTask;

class BlinkTask extends TimerTask {
    final EyeGameScreen game;
    final ImageView eyeCenter;
    final ImageView eyeRight;
    final ImageView eyeLeft;

    BlinkTask(EyeGameScreen parent, ImageView center, ImageView right, ImageView left) {
        game = parent;
        eyeCenter = center;
        eyeRight = right;
        eyeLeft = left;
    }


    @Override
    public void run() {
        //We will not spawn targets while it has not detected the face on the image
        if (game.faceMissing) {
            return;
        }
        Random rand = new Random();
        int decision = rand.nextInt(3);
        switch (decision) {
            case 0:
                // Posting moves the visibility change from the timer thread to the view's UI
                // thread, and the same Random goes along to the toggle.
                eyeCenter.post(new CenterEyeToggle(this, rand));
                break;
            case 1:
                eyeRight.post(new RightEyeToggle(this, rand));
                break;
            case 2:
                eyeLeft.post(new LeftEyeToggle(this, rand));
                break;
            default:
                break;
        }
    }
}
