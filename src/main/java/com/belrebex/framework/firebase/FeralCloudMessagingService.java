/*
 * Shows incoming push messages as system notifications and hands the device's messaging token to
 * native code. onMessageReceived turns a message's notification payload into a tappable
 * notification that opens the package's launcher activity. requestToken asks Firebase for the
 * current token and, only when that request succeeds, passes the token to the native method
 * nativeTokenObtained.
 */
package com.belrebex.framework.firebase;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrebex.framework.R;
import com.google.android.gms.common.annotation.KeepName;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

@KeepName
public class FeralCloudMessagingService extends FirebaseMessagingService {

    /**
     * Refreshed tokens are not forwarded here; native code receives a token only by calling
     * requestToken.
     */
    @Override
    public void onNewToken(@NonNull String token) {
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        // Null when the message carries only a data payload, so such messages post no
        // notification.
        RemoteMessage.Notification notification = message.getNotification();

        if (notification != null) {

            String title = notification.getTitle();
            String body = notification.getBody();

            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            notificationIntent.setComponent(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());

            // The notification goes on the channel with id "push". On Android 8 and later it is
            // displayed only if a channel with that id exists.
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, "push");
            notifyBuilder.setSmallIcon(R.drawable.ic_icon_nav);
            notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_ferals_raz));
            notifyBuilder.setContentTitle(title);
            notifyBuilder.setContentText(body);
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // BigTextStyle lets a long body expand instead of being cut to a single line.
            notifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            // Request code 0 and FLAG_IMMUTABLE: the system cannot alter the launch intent when
            // the user taps.
            notifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
            notifyBuilder.setAutoCancel(true);
            // The notification id is always 0, so each new message replaces the notification
            // posted by the previous one.
            NotificationManagerCompat.from(this).notify(0, notifyBuilder.build());

        }

    }

    @Keep
    public static void requestToken() {
        // A failed request (offline, service refused) has no token to give; the engine hears nothing.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener( t -> { if (t.isSuccessful()) nativeTokenObtained(t.getResult()); } );
    }

    /**
     * Implemented in native code. addOnCompleteListener without an executor calls it on the main
     * thread.
     */
    public static native void nativeTokenObtained(String token);
}
