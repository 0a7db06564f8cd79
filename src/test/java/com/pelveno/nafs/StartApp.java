package com.pelveno.nafs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: launches the manifest's launcher activity, lets
 * the services that it starts run, and prints what the screen then shows. Run it with the
 * README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() {
        ServiceRunner.reset();
    }

    @Test
    public void start() throws Exception {
        // Needs a launcher activity in the manifest; without one, launch is null and the next line
        // fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Bound before setup, so the activity's bindService gets this instance's binder.
        ServiceRunner.bind(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // About one second over 20 passes, giving real background threads time to post their
        // results.
        for (int i = 0; i < 20; i++) {
            ServiceRunner.run();
            Thread.sleep(50);
        }
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Hidden views and everything under them are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of an AdapterView, such as list items, are marked "  - ", and the mark
                // is repeated at each deeper level.
                print(group.getChildAt(i), indent + (view instanceof android.widget.AdapterView ? "  - " : ""));
            }
        }
    }
}
