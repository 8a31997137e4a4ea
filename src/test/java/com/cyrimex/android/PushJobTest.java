/*
 * Turns a push message into a system notification and checks what the user sees. Each push call
 * builds an Intent aimed at MyGcmListenerService, starts the service on the Robolectric
 * application and steps the Host. It then reads the single notification back from the shadow
 * NotificationManager. The first test checks the short and expanded texts and that tapping opens
 * SplashActivity. The second sends two messages and checks three things: the second replaces the
 * first, an empty title gets the default, and a url opens in a view intent.
 */
package com.cyrimex.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyrimex.android.gcm.MyGcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push message: the stand-in's service start delivers it to MyGcmListenerService. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Shadow of the system notification service. push reads it after each message to count and
     * fetch what was posted.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * keyValues must hold key and value pairs; an odd count makes keyValues[i + 1] run past the
     * end of the array.
     */
    private Notification push(String... keyValues) throws InterruptedException {
        // Every message carries the from extra. The pairs are added after it, and a repeated key
        // keeps the later value, since putExtra overwrites.
        Intent message = new Intent(app, MyGcmListenerService.class).putExtra("from", "cyrimex");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // startService only starts the service. host.step() comes before the count so the service
        // has posted its notification when it is read.
        app.startService(message);
        host.step();
        // Exactly one notification is required after every push. This is how the second test shows
        // that a second message replaced the first rather than adding to it.
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void pushMessagePostsNotificationWithBigTextThatOpensTheApp() throws Exception {
        // title and message fill the collapsed view, and the _extended keys fill the big-text
        // style, as the asserts below pair them.
        Notification n = push("title", "Tu pedido", "message", "Está en camino",
                "title_extended", "Pedido 1234", "message_extended", "Llegará en 20 minutos");
        ShadowNotification shadow = shadowOf(n);
        assertEquals("Tu pedido", shadow.getContentTitle().toString());
        assertEquals("Está en camino", shadow.getContentText().toString());
        assertEquals("Pedido 1234", shadow.getBigContentTitle().toString());
        assertEquals("Llegará en 20 minutos", shadow.getBigText().toString());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void secondMessageWithoutTitleTakesDefaultTitleOpensUrlAndReplacesFirst() throws Exception {
        push("title", "Tu pedido", "message", "Está en camino");
        Notification n = push("title", "", "message", "Ofertas de hoy", "url", "example.com/ofertas");
        assertEquals(app.getString(R.string.gcm_title), shadowOf(n).getContentTitle().toString());
        assertEquals("Ofertas de hoy", shadowOf(n).getContentText().toString());
        // The pending intent's saved Intent must be ACTION_VIEW on the parsed URL, not an activity
        // of the app.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://example.com/ofertas"), open.getData());
    }
}
