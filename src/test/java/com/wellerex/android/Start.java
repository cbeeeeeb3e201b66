/*
 * Asserts nothing: it only prints each text that AndroidHost.texts finds in the launcher's window,
 * one per line after "| ".
 */
package com.wellerex.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a user would: creates the launcher activity and prints
 * what its screen shows. It does only the host's part; the app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        Activity activity = Robolectric.buildActivity(WelleRex.class).setup().get();
        for (String text : AndroidHost.texts(activity.getWindow().getDecorView())) {
            System.out.println("| " + text);
        }
    }
}
