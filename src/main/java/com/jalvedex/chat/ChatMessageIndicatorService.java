package com.jalvedex.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The status bar indicator of unread chat messages. One notification tells the last unread
 * message and the count of all unread ones; tapping it comes back to this service, which opens
 * that chat.
 */
public class ChatMessageIndicatorService extends Service {
  public static final String EXTRA_ACTIVE = "active";
  private static final int NOTIFICATION_ID = 0x7c4a7;
  private static final String CHANNEL_ID = "chat";

  /**
   * Shows message, received in the chat with card while that chat is not open.
   */
  public static void indicateUnread(Card card, CharSequence message) {
    try {
      int unread = countUnread();
      if (unread <= 0) {
        return;
      }
      Context ctx = Papaya.getApplicationContext();
      Intent intent = new Intent(ctx, ChatMessageIndicatorService.class);
      intent.putExtra(EXTRA_ACTIVE, Papaya.getSession().getChattings().indexOf(card));
      PendingIntent contentIntent = PendingIntent.getService(ctx, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationManager manager = manager();
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
          manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
              Papaya.getString("messages"), NotificationManager.IMPORTANCE_DEFAULT));
        }
        builder = new Notification.Builder(ctx, CHANNEL_ID);
      } else {
        builder = new Notification.Builder(ctx);
      }
      builder.setSmallIcon(RR.drawableID("ppy_notification_i"))
          .setContentTitle(card.getTitle())
          .setContentText(message)
          .setNumber(unread)
          .setWhen(System.currentTimeMillis())
          .setAutoCancel(true)
          .setContentIntent(contentIntent);
      manager().notify(NOTIFICATION_ID, builder.build());
    } catch (Exception e) {
      LogUtils.w(e, "Failed to indicate unread message");
    }
  }

  /**
   * Removes the indicator once no open chat has unread messages, e.g. after they were read or
   * the chats were closed.
   */
  public static void refreshUnread() {
    try {
      if (countUnread() == 0) {
        manager().cancel(NOTIFICATION_ID);
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to refresh unread indicator");
    }
  }

  private static int countUnread() {
    ChattingCardList chattings = Papaya.getSession().getChattings();
    int unread = 0;
    for (Card c : chattings.toList()) {
      if (c.messages != null) {
        unread += c.messages.getUnread();
      }
    }
    return unread;
  }

  private static NotificationManager manager() {
    return (NotificationManager) Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  @CheckForNull
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Opens the chat named by the tap, or the friends screen when that chat was closed meanwhile.
   */
  @Override
  public int onStartCommand(@CheckForNull Intent intent, int flags, int startId) {
    manager().cancel(NOTIFICATION_ID);
    int active = intent == null ? -1 : intent.getIntExtra(EXTRA_ACTIVE, -1);
    if (active >= 0 && active < Papaya.getSession().getChattings().size()) {
      PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class)
          .putExtra("active", active).putExtra("no_title", true));
    } else {
      PPYActivityManager.openPRIALink(Papaya.getApplicationContext(), "friends://");
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }
}
