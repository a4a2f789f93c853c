package com.google.android.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvedex.Papaya;
import com.jalvedex.service.OffLineNotificationPlugin;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import org.json.JSONArray;

/**
 * Receives the push messages and registration results, and shows each message as a status bar
 * notification. The offline notification poller shows the messages it fetches through
 * parseMessage too.
 * <p>
 * A message is a JSON array [type, title, text]: type 0 is a chat message, any other type a
 * social one. Each kind has one notification, which a newer message replaces.
 */
public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Changing this id makes a new channel on Android 8 and later; the user's settings for the old
     * channel do not carry over.
     */
    static final String CHANNEL_ID = "ppy_notification";

    /**
     * Sets up the notification channel that the messages are shown in (Android 8 and later).
     */
    public static void initConst() {
        Context ctx = Papaya.getApplicationContext();
        if (ctx != null) {
            createChannel(ctx);
        }
    }

    private static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; later calls find it and change nothing.
            if (mgr != null && mgr.getNotificationChannel(CHANNEL_ID) == null) {
                CharSequence name = ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo());
                mgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        LogUtils.i("push registration id received");
        // When the server did not take the id, the push registration is undone as well, so the
        // device and the server stay in step.
        if (!ServerUtilities.register(context, registrationId)) {
            GCMRegistrar.unregister(context);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(PPYGCMManager.EXTRA_MESSAGE);
        // A missing or malformed message is only logged, and no notification is shown.
        try {
            parseMessage(context, new JSONArray(message));
        } catch (Exception e) {
            LogUtils.w(e, "Invalid push message: %s", message);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        LogUtils.w("push registration failed: %s", errorId);
    }

    /**
     * Shows one message as a notification; tapping it opens the app.
     */
    public static void parseMessage(Context ctx, JSONArray msg) {
        // A missing or non-numeric type counts as 0, a chat message. A missing or empty title
        // falls back to the app label.
        int type = msg.optInt(0, 0);
        String title = msg.optString(1, null);
        String text = msg.optString(2, "");
        if (LangUtils.isEmpty(title)) {
            title = String.valueOf(ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()));
        }
        // This id is also the PendingIntent request code, so each kind keeps one notification and
        // one pending intent. FLAG_UPDATE_CURRENT refreshes that intent.
        int id = type == 0 ? OffLineNotificationPlugin.PAPAYA_OFFLINE_NOTIFICATION_CHAT
                : OffLineNotificationPlugin.PAPAYA_OFFLINE_NOTIFICATION_SNS;

        // An icon of 0 means no random icon, so the app icon is used.
        int icon = PPYGCMManager._randomIcons != null ? PPYGCMManager.getRandomIcon() : 0;
        if (icon == 0) {
            icon = ctx.getApplicationInfo().icon;
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is made here too, so a message shown before initConst still has its
            // channel. On Android 8 and later, a notification on a missing channel is not shown.
            createChannel(ctx);
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch != null) {
            // Android 12 and later refuse a PendingIntent that has no mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(ctx, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.notify(id, builder.build());
        }
    }
}
