package com.nk.Oglyeyes;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
    @Test
    public void modeButtonsStartTheGame() {
        MailActivity activity = Robolectric.setupActivity(MailActivity.class);
        activity.findViewById(R.id.bB).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("B", started.getStringExtra("mode"));
    }
}
