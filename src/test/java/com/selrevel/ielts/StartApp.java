package com.selrevel.ielts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric (README: the start command) and prints what it shows; not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity a = MainActivityTest.launch();
        System.out.println("started:    " + a.getComponentName().flattenToShortString());
        System.out.println("URL loaded: " + MainActivityTest.web(a).getLastLoadedUrl());
        for (String overlay : new String[] {"loadingOverlay", "errorOverlay"}) {
            boolean shown = MainActivityTest.visibility(a, overlay) == View.VISIBLE;
            System.out.println(overlay + ": " + (shown ? "visible" : "hidden"));
        }
        System.out.println("permission asked: " + String.join(", ",
                shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }
}
