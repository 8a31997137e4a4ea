package com.cyrimex.android;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.PreferencesEditor;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part under Robolectric, and no more: starts the activities and services the
 * app asked for, hands a finished activity's result back to its caller and runs the main looper.
 * Serves the start command and the tests alike.
 */
public class Host {
    /** Saves a screenshot of each screen reached under target/screens (needs native graphics). */
    public static boolean screenshots;
    private static int shots;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();

    /** Starts the backend replacement afresh; the app's client forgets the last test's session. */
    public Host() {
        backend.Backend.start();
        ServerApi.getServerApi(RuntimeEnvironment.getApplication()).setLoginToken(null);
        // A new process starts with the app's static state empty; Robolectric keeps it between tests.
        DataModel.currentUser = null;
        DataModel.currentAddress = null;
        DataModel.clearAllAirInfo();
        DataModel.currentWhatDescription = null;
        DataModel.currentRouteId = null;
        // An installed app has a signing certificate (LoginActivity logs its hash).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
    }

    private Object reply;

    /** Keeps the reply of a request that a test makes itself, for await(). */
    public final ServerApiResponse keep = new ServerApiResponse() {
        public void onSuccess(JSONObject r) { reply = r; }
        public void onSuccess(JSONArray r) { reply = r; }
        public void onSuccess(String r) { reply = r; }
        public void onError(VolleyError e) { reply = e; }
    };

    /** Runs the device until the reply that keep waits for arrives, and hands it over. */
    public Object await() {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return reply != null;
            }
        });
        Object r = reply;
        reply = null;
        return r;
    }

    /** Launches the manifest's launcher activity, as a tap on the app's icon does. */
    public Activity launchApp() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the app with the token stored as by an earlier sign-in (null: none) and waits for home. */
    public HomeActivity launchApp(String token) {
        if (token != null) {
            new PreferencesEditor(RuntimeEnvironment.getApplication()).storeLoginToken(token);
        }
        launchApp();
        return until(HomeActivity.class);
    }

    /** Launches an activity as the launcher would. */
    public Activity launch(Intent intent) {
        return start(intent, -1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the device until the top screen is of the given class; fails after the deadline. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T until(final Class<T> screen) {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(top());
            }
        });
        return (T) top();
    }

    /** Recreates the activity, as a rotation does, and returns the new one once it is on top. */
    public Activity recreate(final Activity old) {
        old.recreate();
        until(new Callable<Boolean>() {
            public Boolean call() { return top() != old; }
        });
        return top();
    }

    /** Runs the device until the condition holds; fails after 20 seconds. */
    public void until(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out on " + top());
                }
                step();
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** Runs the device until the view with the id under root is there and visible. */
    public void untilVisible(final View root, final int id) {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return root.findViewById(id) != null && root.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Runs the device until the group with the id under root holds the number of rows, and returns it. */
    public ViewGroup untilRows(final View root, final int id, final int rows) {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return root.findViewById(id) != null && ((ViewGroup) root.findViewById(id)).getChildCount() == rows;
            }
        });
        return (ViewGroup) root.findViewById(id);
    }

    /** Runs the device until the text view with the id under root shows the text. */
    public void untilText(final View root, final int id, final String text) {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(root, id));
            }
        });
    }

    /** Runs the device until the pager shows the page. */
    public void untilPage(final ViewPager pager, final int page) {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == page;
            }
        });
    }

    /** The text of the text view with the id under root, or null if there is none. */
    public static String text(View root, int id) {
        View v = root.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Types the text into the edit text with the id under root. */
    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** One turn of the device: the main looper runs 50 ms, then recorded starts and results. */
    public void step() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        Activity top = top();
        ShadowActivity.IntentForResult next;
        while (top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            start(next.intent, next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing()) {
                finish(i);
            }
        }
    }

    private Activity start(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            return null;  // a chooser, browser or dialer: left recorded for the tests to read
        }
        Class<? extends Activity> cls = loadClass(intent.getComponent());
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        requestCodes.add(requestCode);
        System.out.println("screen: " + cls.getSimpleName());
        if (screenshots) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            capture(c.get());
        }
        return c.get();
    }

    private void finish(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        int requestCode = requestCodes.remove(i);
        Activity a = c.get();
        boolean wasTop = i == stack.size();
        c.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                shadowOf(caller.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
                        shadowOf(a).getResultIntent());
            }
            caller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return;  // a service of another app, e.g. the advertising id one the Facebook SDK asks for
        }
        Class<?> cls = loadClass(intent.getComponent());
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().startCommand(0, 1);
        } else {
            Robolectric.buildService((Class<android.app.Service>) cls, intent).create().startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> loadClass(ComponentName name) {
        try {
            return (Class<T>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void capture(Activity a) {
        View v = a.getWindow().getDecorView();
        if (v.getWidth() == 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, ++shots + "-" + a.getClass().getSimpleName() + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
