/*
 * Login screen with two pager tabs, email login and registration, plus Facebook sign-in. Facebook
 * results arrive through onActivityResult, which forwards them to the callback manager; a
 * successful login hands the user id and token to loginWithFB, which hides the pager while the
 * server call runs. On success the server user becomes DataModel.currentUser, its token goes to
 * ServerApi and preferences, the cart checkout is cleared, and the stored addresses get their ids
 * back by street match. The activity then finishes with RESULT_OK. On error the pager comes back,
 * with a dialog for 400 responses that carry a message.
 */
package com.cyrimex.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.cyrimex.android.fragments.FragmentLogin;
import com.cyrimex.android.fragments.FragmentRegister;
import com.cyrimex.android.fragments.FragmentRegisterOk;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.User;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private ViewPager mPager;
    private TabLayout mTabLayout;
    private Toolbar mToolbar;
    /**
     * Passed to Utils.showErrorDialog along with each new message, and replaced by the dialog it
     * returns.
     */
    private AlertDialog mErrorDialog;

    //FACEBOOK
    private CallbackManager callbackManager;
    /**
     * Starts tracking when constructed and only logs token changes; onDestroy stops it.
     */
    private AccessTokenTracker accessTokenTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.login_toolbar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_actionbar_back);

        mPager = (ViewPager) findViewById(R.id.loginViewpager);
        FragmentPagerAdapter adapter = new LoginAdapter(getSupportFragmentManager());

        mPager.setAdapter(adapter);

        mTabLayout = (TabLayout) findViewById(R.id.loginTabs);
        mTabLayout.setupWithViewPager(mPager);

        //FACEBOOK
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton, so a Facebook login started
        // from this activity reports here once onActivityResult forwards the result.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        L.i("FACEBOOK: access > " + loginResult.toString());
                        AccessToken accessToken = loginResult.getAccessToken();
                        // Only a non-null token leads to the server login; cancel and error are
                        // just logged and leave the pager visible.
                        if(accessToken != null){
                            L.i("FACEBOOK: access > " + accessToken.getUserId());

                            // FACEBOOK LOGIN
                            loginWithFB(accessToken.getUserId(), accessToken.getToken());
                        }
                    }

                    @Override
                    public void onCancel() {
                        L.i("FACEBOOK: onCancel ");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        L.i("FACEBOOK: onError >" + exception.toString());
                    }
                });

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    L.i("FACEBOOK: onCurrentAccessTokenChanged > " + currentAccessToken.getUserId());
                }
            }
        };

        // Logs the Base64 SHA digest of each signing certificate of the package, the form Facebook
        // uses for an app key hash; lookup or digest failures are ignored.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.cyrimex.android", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                L.d("FACEBOOK: KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // An existing token is only logged; no automatic login happens here.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {

            L.i("FACEBOOK: userId > " + accessToken.getUserId());
            // called when the user is already logged in
        }
    }

    private void loginWithFB(String userId, String accessToken) {

        // Hides the forms while the request runs; only onError shows them again, because success
        // finishes the activity.
        mPager.setVisibility(View.GONE);

        ServerApi.getServerApi(this).loginUserWithFB(new ServerApiResponse() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        L.i(" loginUserWithFB >>> " + json.toString());

                        // The checkout is cleared before the new user is set, so items from an
                        // earlier session do not carry over to this account.
                        DataModel.currentMultiCartCheckout.clearAllInfo();

                        // Parse user info object to Current User of DataModel
                        DataModel.currentUser = GsonUtils.getGson().fromJson(json.toString(), User.class);

                        // Set token in app
                        ServerApi.getServerApi(LoginActivity.this).setLoginToken(DataModel.currentUser.getToken());
                        // Store token in Preferences
                        PreferencesEditor mPrefEditor = new PreferencesEditor(LoginActivity.this);
                        // The token is kept in preferences in addition to the copy ServerApi was
                        // given just above.
                        mPrefEditor.storeLoginToken(DataModel.currentUser.getToken());
                        // Try to restore previous address with cyrimex Id
                        if (DataModel.currentAddress != null) {
                            // Both currentAddress and currentAddressFrom are matched against the
                            // new user's saved addresses, so they carry that account's ids.
                            restoreAddressId(DataModel.currentAddress);
                        }
                        if (DataModel.currentAddressFrom != null) {
                            restoreAddressId(DataModel.currentAddressFrom);
                        }
                        // Employee logins are not reported, and an analytics failure is swallowed
                        // so it cannot stop the result below.
                        if (DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE) {
                            try {
                                Answers.getInstance().logLogin(new LoginEvent().putMethod("Facebook").putSuccess(true)
                                        .putCustomAttribute("Email", DataModel.currentUser.getEmail()));
                            } catch(Exception e){}
                        }

                        // RESULT_OK lets the starting activity see in onActivityResult that a
                        // login completed.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onSuccess(JSONArray json) {

                    }

                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onError(VolleyError error) {
                        L.i(" loginUserWithFB volley error " + error);

                        // Only a 400 response with a body is parsed as a ServerError, and a dialog
                        // appears only if it carries a dialog message. Other statuses or a body
                        // that fails to parse just restore the pager.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
                            try {
                                String mBody = new String(error.networkResponse.data, "UTF-8");
                                L.i(" loginUserWithFB volley error " + mBody);
                                ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                                if(newError.getErrorDialogMsg() != null){
                                    mErrorDialog = Utils.showErrorDialog(LoginActivity.this, mErrorDialog, newError.getErrorDialogMsg());
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }
                        mPager.setVisibility(View.VISIBLE);
                    }
                },
                userId,
                accessToken);
    }

    /**
     * Copies the id of each saved address whose street matches exactly, case included, onto
     * myAddress. If several match, the last one wins, and with no match the old id stays. The
     * object is changed in place, so the DataModel field that holds it sees the new id.
     */
    private void restoreAddressId(Address myAddress) {
        L.i("restoring address if possible >>>>");
        for (Address address : DataModel.currentUser.getAddresses()) {
            if (myAddress.getStreet().contentEquals(address.getStreet())) {
                L.i("address found >> " + myAddress.getStreet());
                L.i("address old Id >>>> " + myAddress.getId() + " >> " + address.getId());
                myAddress.setId(address.getId());
            }
        }
    }

    /**
     * Two fixed pages: position 0 is the login form and every other position the registration
     * form, and the titles follow the same split.
     */
    class LoginAdapter extends FragmentPagerAdapter {

        public LoginAdapter(FragmentManager fm) {
            super(fm);
        }



        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position){
                case 0:
                    fragment = new FragmentLogin();
                    break;
                default:
                    fragment = new FragmentRegister();
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.login_tab_login) : getString(R.string.login_tab_registro);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        L.i("FACEBOOK: onActivityResult >> " + requestCode + ", " + resultCode + "\n>> " + data);
        // Forwarding is required for the Facebook callback registered in onCreate to fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tracker started in onCreate so it no longer receives token changes after the
        // activity is gone.
        accessTokenTracker.stopTracking();
    }

    /**
     * Hides the pager and tabs and shows the registration success fragment in container_body. The
     * fragment is not added to the back stack, so Back leaves the activity.
     */
    public void loadRegisterOkFragment(){
        mPager.setVisibility(View.GONE);
        mTabLayout.setVisibility(View.GONE);

        FragmentRegisterOk mRegisterOkFragment = new FragmentRegisterOk();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit
        ).replace(R.id.container_body, mRegisterOkFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result, so the caller receives
        // RESULT_CANCELED.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default :
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
