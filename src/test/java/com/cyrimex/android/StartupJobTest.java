/*
 * Checks what start-up does with the stored login token and the backend. A known token loads that
 * user's profile and default address and registers for push. An unknown token is replaced by an
 * anonymous session. An app version below the server minimum stops on a dialog that cannot be
 * cancelled. An unreachable backend shows a network snackbar whose button retries. Each test
 * builds its own Host and launches the app through it.
 */
package com.cyrimex.android;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.cyrimex.android.gcm.QuickstartPreferences;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.utils.PreferencesEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up: the session a stored token leads to, the version check and the retry. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads what the app stored in preferences, such as the login token and the current address.
     */
    private final PreferencesEditor prefs = new PreferencesEditor(app);

    @Test
    public void startUpWithAnasTokenTakesHerDefaultAddressAndRegistersForPush() {
        // Collects REGISTRATION_COMPLETE broadcasts sent through LocalBroadcastManager. It is
        // registered before launch so an early broadcast cannot be missed.
        final List<Intent> complete = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete.add(intent);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        Host host = new Host();
        host.launchApp("ana-token");
        // These follow launchApp with no wait, so the user, the current address and the saved
        // current address must already be set when it returns.
        assertEquals("ana@example.com", DataModel.currentUser.getEmail());
        assertEquals(1, DataModel.currentAddress.getId());
        assertEquals(1, prefs.getCurrentAddress().getId());
        // Registration is awaited on its own. Once a broadcast has arrived, the
        // SENT_TOKEN_TO_SERVER flag in the default shared preferences must be true.
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return !complete.isEmpty();
            }
        });
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void unknownStoredTokenFallsBackToAnonymousSession() {
        new Host().launchApp("stale-token");
        assertEquals(ProfileType.ANONYMOUS, DataModel.currentUser.getProfile());
        // The stale token must be gone from preferences, replaced by the token of the new
        // anonymous user.
        assertNotEquals("stale-token", prefs.getLoginToken());
        assertEquals(DataModel.currentUser.getToken(), prefs.getLoginToken());
    }

    @Test
    public void versionBelowMinimumShowsTheBackendsMessageInAFixedDialog() {
        // Lowering the installed versionName in the shadow package manager makes the app report an
        // older version to the check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        Host host = new Host();
        host.launchApp();
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is the backend's text, the dialog cannot be cancelled, and the app must
        // still be on SplashActivity.
        assertEquals("Hay una versión nueva de la app. Actualízala para seguir.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(host.top() instanceof SplashActivity);
    }

    @Test
    public void unreachableBackendShowsNetworkSnackbarWhoseActionRetries() {
        Host host = new Host();
        // Stopped before launch so the very first request fails.
        backend.Backend.stop();
        host.launchApp();
        final SplashActivity splash = host.until(SplashActivity.class);
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // The snackbar button appearing is the sign that the error is on screen.
                return splash.findViewById(R.id.snackButton) != null;
            }
        });
        assertEquals(app.getString(R.string.snackbar_error_network),
                ((TextView) splash.findViewById(R.id.snackMessage)).getText().toString());
        // With the backend running again, tapping the action lets start-up reach HomeActivity.
        backend.Backend.start();
        splash.findViewById(R.id.snackButton).performClick();
        host.until(HomeActivity.class);
    }
}
