package com.jalvedex.chat;

import android.graphics.Bitmap;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One line of a chat: a text or a thumbnail picture. Type 1 is a system message, 2 is sent by the
 * local user, 3 comes from another card and 4 comes from the admin. Times are milliseconds since
 * the epoch, as the server sends them; a time of 0 stands for the moment the message was made.
 */
public class ChatMessage {
    public int type;
    @CheckForNull public Card card;
    public CharSequence message;
    /**
     * Sub-type of a self message; 1 marks the "sending" placeholder of a photo.
     */
    public int type_self;

    private final int appID;
    private final long time;
    private Bitmap bitmap;
    private int picId;
    private String url;

    public ChatMessage(int type, @CheckForNull Card card, CharSequence message, Bitmap bitmap, int picId) {
        this(type, card, message, 0, 0, 0);
        this.bitmap = bitmap;
        this.picId = picId;
    }

    public ChatMessage(int type, @CheckForNull Card card, CharSequence message, int appID, long time, int subType) {
        this.type = type;
        this.card = card;
        this.message = message;
        this.appID = appID;
        this.time = time > 0 ? time : System.currentTimeMillis();
        this.type_self = subType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPicId() {
        return picId;
    }

    @CheckForNull
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Fills a "sending" placeholder with the picture the server echoed, so it is no longer found
     * as a placeholder.
     */
    public void setImage(Bitmap bitmap, int picId) {
        this.bitmap = bitmap;
        this.picId = picId;
        this.type_self = 0;
    }

    /**
     * Short date such as "Mar 5", shown above the first message of a day.
     */
    public String getMonth_day() {
        return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(time));
    }

    public int getYear() {
        return field(Calendar.YEAR);
    }

    /**
     * 1 for January to 12 for December.
     */
    public int getMonth() {
        return field(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return field(Calendar.DAY_OF_MONTH);
    }

    private int field(int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(field);
    }

    @Override
    public String toString() {
        return "ChatMessage{type=" + type + ", sub=" + type_self + ", app=" + appID + ", time=" + time + ", pic=" + picId + ", msg=" + message + "}";
    }
}
