/*
 * Runs a plain start from launch to HomeActivity with no stored token, under native graphics at a
 * fixed phone size and with Host screenshots on. It then checks that the three home tiles are
 * visible and that an anonymous login token was stored.
 */
package com.cyrimex.android;

import android.app.Application;
import android.view.View;

import com.cyrimex.android.utils.PreferencesEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The start command (README): from the launcher to the home screen, with a screenshot of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void startWithNoStoredTokenReachesHomeAsAnonymous() {
        // Set before the Host is built. It is a static field, so it stays on for later tests in
        // the same process.
        Host.screenshots = true;
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        host.launchApp();
        HomeActivity home = host.until(HomeActivity.class);
        for (int id : new int[]{R.id.homeEatLayout, R.id.homeShopLayout, R.id.homeAirLayout}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertNotNull(new PreferencesEditor(app).getLoginToken());
    }
}
