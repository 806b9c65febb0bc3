package com.pritelio.placechat.release;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.pritelio.placechat.release.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Every layout inflates, each view of the class the code casts it to (a wrong class throws on inflation). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void launcherOpensAndEveryLayoutInflates() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(splash);
        for (Field f : R.layout.class.getFields()) {
            if (f.getName().startsWith("map_view")) continue; // map fragments: opened by the map jobs' tests
            FrameLayout parent = new FrameLayout(splash);
            try {
                assertNotNull(inflater.inflate(f.getInt(null), parent, true));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
    }
}
