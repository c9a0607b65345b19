package com.dravatra.eraser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as the launcher icon would, with Robolectric playing the phone, and
 * saves a picture of each screen it opens under target/. Run it with `mvn -q test -Dtest=Start`;
 * the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        Phone.setUp();
        ActivityController<navBarActivity> main = Robolectric.buildActivity(navBarActivity.class).setup();
        Phone.idle();

        Intent started = Phone.nextStartedActivity();
        if (started != null && started.getComponent().getClassName().equals(OnBoarding.class.getName())) {
            ActivityController<OnBoarding> tutorial = Robolectric.buildActivity(OnBoarding.class, started).setup();
            Phone.idle();
            System.out.println("Tutorial: " + Phone.picture(tutorial.get(), "start-tutorial"));
            tutorial.get().finish();
            tutorial.pause().stop().destroy();
            shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        }
        FileSystemObserverService service = null;
        if (Phone.nextStartedService() != null) {
            service = Phone.startService();
        }
        Phone.settle(500);
        System.out.println("Main screen: " + Phone.picture(main.get(), "start-main"));
        if (service != null) {
            Phone.stopService(service);
        }
    }
}
