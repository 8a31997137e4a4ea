/*
 * Tests the login screen end to end, driving the app and the backend replacement through Host.
 * fromCart builds an anonymous session through ServerApi, with host.keep and host.await standing
 * in for callbacks. It then launches the app with that token, walks to the cart tab and presses
 * Continue. The tests log in, register or reset the password from there, and onToDetails checks
 * the signed-in state in DataModel, the ServerApi client and the stored preferences. The
 * field-validation and error tests skip the calling flow and open LoginActivity on its own through
 * open().
 */
package com.cyrimex.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.utils.PreferencesEditor;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.cyrimex.android.MainShopActivity.TAB_CART;
import static com.cyrimex.android.MainShopActivity.TAB_DETAILS;
import static com.cyrimex.android.MainShopActivity.TAB_MAP;
import static com.cyrimex.android.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Log in with email or Facebook, register and the forgotten password, from the cart's Continue. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * JUnit builds a fresh instance for each test method, so this initializer runs per test: the
     * Host constructor restarts the backend and clears DataModel's statics and the client's token,
     * and every test starts signed out.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServerApi api = ServerApi.getServerApi(app);
    private MainShopActivity shop;

    /** An anonymous user with apples in the cart for Calle de Alcalá, 45 presses the cart's Continue. */
    private LoginActivity fromCart() throws Exception {
        api.getAnonymousToken(host.keep);
        // The cast assumes success; if the backend answers with an error, await returns the
        // VolleyError and the cast fails with a ClassCastException.
        String token = ((JSONObject) host.await()).getString("token");
        // The address and cart calls below run under the anonymous session, so the cart belongs to
        // the user who is about to sign in.
        api.setLoginToken(token);
        api.addAddress(host.keep, "Casa", "Calle de Alcalá, 45", "45", "Bajo", "28014", "Madrid", "40.4189", "-3.6966", "Madrid", "", "ES");
        host.await();
        // onToDetails later expects this cart to report 2 items, both on the anonymous session and
        // after sign-in.
        api.addToCart(host.keep, 0, "1", "2", "0");
        host.await();
        // launchApp stores the token as an earlier sign-in would, so the app opens on home already
        // holding the anonymous session.
        host.launchApp(token).findViewById(R.id.homeShopLayout).performClick();
        shop = host.until(MainShopActivity.class);
        // untilTab also waits for a non-empty cart, so the cart fragment's view exists and has its
        // contents before its bottom text is clicked.
        untilTab(TAB_CART);
        ((FragmentPagerAdapter) pager().getAdapter()).getItem(TAB_CART).getView().findViewById(R.id.cartBottomText).performClick();
        return host.until(LoginActivity.class);
    }

    /** The login screen alone, for the checks that need no calling flow. */
    private View open() {
        // Host.launch uses request code -1, so when this activity finishes no result goes to any
        // activity below it.
        return host.launch(new Intent(app, LoginActivity.class)).getWindow().getDecorView();
    }

    /** The flow has moved on to the details with the user signed in, and the cart came along. */
    private void onToDetails(String email) {
        shop = host.until(MainShopActivity.class);
        untilTab(TAB_DETAILS);
        // The signed-in token has to agree in three places: the current user, the network client
        // and the preferences a later launch reads.
        assertEquals(email, DataModel.currentUser.getEmail());
        assertEquals(DataModel.currentUser.getToken(), api.getLoginToken());
        assertEquals(DataModel.currentUser.getToken(), new PreferencesEditor(app).getLoginToken());
        // The anonymous cart carried over to the signed-in user: still 2 items.
        assertEquals(2, DataModel.currentMultiCartCheckout.getnItems());
    }

    /** Does what the SDK does on its return from Facebook: the activity gets the login result. */
    private void facebook(Activity login, String userId) throws Exception {
        login.findViewById(R.id.login_button_fb).performClick();
        // Taking the intent here consumes it, so Host.step never tries to start the SDK's own
        // activity.
        Intent sdk = shadowOf(login).getNextStartedActivityForResult().intent;
        Object request = sdk.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // The SDK's result factory is not public, so it is reached by reflection and made
        // accessible before being invoked with the parcelled request.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Delivers onActivityResult with RESULT_OK and the result extra, just as the SDK's
        // activity would on its return.
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
    }

    @Test
    public void logInWithEmail() throws Exception {
        View v = fromCart().getWindow().getDecorView();
        type(v, R.id.loginEmailText, "ana@example.com");
        type(v, R.id.loginPwdText, "secreto1");
        v.findViewById(R.id.loginButton).performClick();
        onToDetails("ana@example.com");
        assertEquals(3, DataModel.currentAddress.getId());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        facebook(fromCart(), "10001");
        onToDetails("ana@example.com");
    }

    /** Registers on the login screen's second tab and taps the confirmation's button. */
    private void register(final LoginActivity login, String name, String email, String password) {
        View v = login.getWindow().getDecorView();
        ((TabLayout) v.findViewById(R.id.loginTabs)).getTabAt(1).select();
        type(v, R.id.registerNameText, name);
        type(v, R.id.registerEmailText, email);
        type(v, R.id.registerPwdText, password);
        v.findViewById(R.id.registerButton).performClick();
        // The confirmation button exists only after the backend's reply, so this has to wait on
        // the looper before clicking.
        host.until(new Callable<Boolean>() {
            public Boolean call() { return login.findViewById(R.id.registerOkButton) != null; }
        });
        assertEquals(View.GONE, v.findViewById(R.id.loginTabs).getVisibility());
        login.findViewById(R.id.registerOkButton).performClick();
    }

    @Test
    public void register() throws Exception {
        register(fromCart(), "Luis Pérez", "luis@example.com", "secreto2");
        onToDetails("luis@example.com");
        assertEquals("Luis Pérez", DataModel.currentUser.getName());
    }

    @Test
    public void registerBeforeChoosingAnAddressGoesOnToTheMap() throws Exception {
        // With a null token nothing is stored, so the app starts with no session and no chosen
        // address.
        host.launchApp(null).findViewById(R.id.homeShopLayout).performClick();
        shop = host.until(MainShopActivity.class);
        ((TabLayout) shop.findViewById(R.id.shopTabs)).getTabAt(TAB_DETAILS).select();
        register(host.until(LoginActivity.class), "Nuria Pardo", "nuria.pardo@correo.es", "romero321");
        // The same shop instance comes back on top: the login screen finished and Host restarted
        // its caller rather than starting a new one.
        assertEquals(shop, host.until(MainShopActivity.class));
        host.untilPage(pager(), TAB_MAP);
        // Twenty more turns, about one second of looper time at 50 ms each, check that the flow
        // stays on the map and does not move on by itself.
        for (int i = 0; i < 20; i++) host.step();
        assertEquals(TAB_MAP, pager().getCurrentItem());
        assertEquals("nuria.pardo@correo.es", DataModel.currentUser.getEmail());
    }

    @Test
    public void forgottenPassword() throws Exception {
        fromCart().findViewById(R.id.loginForgotPwdText).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final View v = dialog.getWindow().getDecorView();
        type(v, R.id.forgotPwdEmailText, "ana@example.com");
        // The first press sends the reset request; the same positive button is pressed again below
        // to close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(new Callable<Boolean>() {
            public Boolean call() { return v.findViewById(R.id.forgotPwdSentText).getVisibility() == View.VISIBLE; }
        });
        assertEquals(View.GONE, v.findViewById(R.id.forgotPwdEmailText).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logInChecksTheFieldsAndShowsTheBackendsFormError() {
        View v = open();
        // Checked with no wait: both empty fields fail locally before any request is made.
        v.findViewById(R.id.loginButton).performClick();
        assertEquals(app.getString(R.string.error_mandatory_field), error(v, R.id.loginEmailText));
        assertEquals(app.getString(R.string.error_mandatory_field), error(v, R.id.loginPwdText));
        type(v, R.id.loginEmailText, "ana@example.com");
        // "secre1" (six characters) fails the local password rule, while the email now passes and
        // its error clears.
        type(v, R.id.loginPwdText, "secre1");
        v.findViewById(R.id.loginButton).performClick();
        assertNull(error(v, R.id.loginEmailText));
        assertEquals(app.getString(R.string.error_register_password), error(v, R.id.loginPwdText));
        // This password passes the local checks, so the request reaches the backend, whose form
        // error then lands on the password field.
        type(v, R.id.loginPwdText, "secreto2");
        v.findViewById(R.id.loginButton).performClick();
        untilError(v, R.id.loginPwdText, "La contraseña no es correcta");
        assertNull(DataModel.currentUser);
    }

    @Test
    public void registerChecksTheFieldsAndShowsTheBackendsFormError() {
        View v = open();
        type(v, R.id.registerNameText, "Ana");
        type(v, R.id.registerEmailText, "ana@example.com");
        type(v, R.id.registerPwdText, "secre1");
        // "Ana" fails the name rule and "secre1" the password rule; the email passes locally.
        v.findViewById(R.id.registerButton).performClick();
        assertEquals(app.getString(R.string.error_register_name), error(v, R.id.registerNameText));
        assertEquals(app.getString(R.string.error_register_password), error(v, R.id.registerPwdText));
        type(v, R.id.registerNameText, "Ana María");
        type(v, R.id.registerPwdText, "secreto9");
        v.findViewById(R.id.registerButton).performClick();
        // With the fields corrected, the backend rejects the email as taken; the name error has
        // cleared by then.
        untilError(v, R.id.registerEmailText, "Ya existe una cuenta con este email");
        assertNull(error(v, R.id.registerNameText));
    }

    @Test
    public void registerAndLogInWithTheBackendDownSaySo() {
        View v = open();
        type(v, R.id.registerNameText, "Luis Pérez");
        type(v, R.id.registerEmailText, "luis@example.com");
        type(v, R.id.registerPwdText, "secreto2");
        type(v, R.id.loginEmailText, "ana@example.com");
        type(v, R.id.loginPwdText, "secreto1");
        // Both forms are filled before the backend stops, so each button's request fails on the
        // network rather than on local checks.
        backend.Backend.stop();
        v.findViewById(R.id.registerButton).performClick();
        untilDialog(app.getString(R.string.snackbar_error_network));
        // Dismissed so that the next wait cannot be met by this dialog still showing.
        ShadowDialog.getLatestDialog().dismiss();
        v.findViewById(R.id.loginButton).performClick();
        untilDialog(app.getString(R.string.snackbar_error_network));
    }

    private void untilDialog(final String message) {
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Assumes the dialog has the standard message view; without one this throws, and
                // Host.until rethrows it, failing the test.
                return d != null && d.isShowing() && message.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
            }
        });
    }

    @Test
    public void facebookAccountTheBackendRejects() throws Exception {
        View v = open();
        // host.top() is the login activity that open() just started.
        facebook(host.top(), "20002");
        untilDialog("No hay ninguna cuenta con este Facebook");
        assertEquals(View.VISIBLE, v.findViewById(R.id.loginViewpager).getVisibility());
        assertNull(DataModel.currentUser);
    }

    @Test
    public void forgottenPasswordWantsARegisteredEmail() {
        open().findViewById(R.id.loginForgotPwdText).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View v = dialog.getWindow().getDecorView();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_mandatory_field), error(v, R.id.forgotPwdEmailText));
        type(v, R.id.forgotPwdEmailText, "nadie@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilError(v, R.id.forgotPwdEmailText, "No hay ninguna cuenta con este email");
        assertEquals(View.GONE, v.findViewById(R.id.forgotPwdSentText).getVisibility());
    }

    private ViewPager pager() {
        // Needs shop to be set first; otherwise this throws a NullPointerException.
        return (ViewPager) shop.findViewById(R.id.shopViewpager);
    }

    private void untilTab(final int tab) {
        host.until(new Callable<Boolean>() {
            // Also requires a non-empty cart, so calling this without one runs until Host's
            // 20-second deadline.
            public Boolean call() { return pager().getCurrentItem() == tab && DataModel.currentMultiCartCheckout.getnItems() > 0; }
        });
    }

    private void untilError(final View root, final int id, final String text) {
        host.until(new Callable<Boolean>() {
            public Boolean call() { return text.equals(error(root, id)); }
        });
    }

    private static String error(View root, int id) {
        CharSequence e = ((EditText) root.findViewById(id)).getError();
        // Null when the field shows no error, so assertNull can check that an error has cleared.
        return e == null ? null : e.toString();
    }
}
