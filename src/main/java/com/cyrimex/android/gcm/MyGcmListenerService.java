/*
 * Turns each incoming push message into one system notification. onMessageReceived reads optional
 * string fields from the data bundle, logs most of them and passes them all to sendNotification.
 * That method picks the tap action and fills a NotificationCompat builder, adding a large icon,
 * ticker or expanded text only when their inputs are present.
 */
package com.cyrimex.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.cyrimex.android.R;
import com.cyrimex.android.SplashActivity;
import com.cyrimex.android.utils.L;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Read only when choosing the tap intent; both values open SplashActivity.
     */
    public static boolean appStarted;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
	@Override
	public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        String message = data.getString("message");
        L.d("GCM:  From: " + from);
        L.d("GCM:  Message: " + message);

        String titleExtended = data.getString("title_extended");
        L.d("GCM:  Title Ext: " + titleExtended);
        String messageExtended = data.getString("message_extended");
        L.d("GCM:  Message Ext: " + messageExtended);

        String ticker = data.getString("ticker");
        L.d("GCM:  ticker: " + ticker);

        boolean bigIcon = false;
        try {
            // Boolean.valueOf yields true only for "true" in any letter case; a missing key or any
            // other text gives false.
            bigIcon = Boolean.valueOf(data.getString("big_icon"));
        } catch (Exception ignore) {
        }

        String url = data.getString("url");
        L.d("GCM:  url: " + url);

        sendNotification(title, message, titleExtended, messageExtended, bigIcon, ticker, url);
	}

	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
     * @param message GCM message received.
     */
	private void sendNotification(String title, String message, String titleExtended, String messageExtended, boolean bigIcon, String ticker, String url) {
        Intent intent;
        if (appStarted) {
            intent = new Intent(this, SplashActivity.class);
        } else {
            intent = new Intent(this, SplashActivity.class);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a SplashActivity already in the task and closes the
        // activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (!TextUtils.isEmpty(url)) {
            String bestUrl;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                bestUrl = url;
            } else {
                bestUrl = "http://" + url;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bestUrl));
        }


		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching earlier PendingIntent and
		// updates its extras, instead of creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
        // A null or empty title falls back to the gcm_title string resource.
        if (TextUtils.isEmpty(title))
            title = getString(R.string.gcm_title);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //LARGE ICON for Android >= API 21, Lollipop (5.0)
        if (bigIcon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The drawable is scaled without filtering to the platform's large-icon height and
            // width, so it fits the notification's icon slot.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_big_icon);
            int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            notificationBuilder.setLargeIcon(bitmap);
        }

        //TICKER
        if (!TextUtils.isEmpty(ticker))
            notificationBuilder.setTicker(ticker);

        //EXTENDED CONTENT
        if (!TextUtils.isEmpty(messageExtended)) {
            // title_extended is only used inside this style, so without message_extended it is
            // ignored.
            NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
            if (!TextUtils.isEmpty(titleExtended))
                s.setBigContentTitle(titleExtended);
            s.bigText(messageExtended);
            notificationBuilder.setStyle(s);
        }

		// The fixed id 0 means each message replaces the notification left by the previous one.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}
}
