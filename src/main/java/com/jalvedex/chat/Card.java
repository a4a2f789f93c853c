/*
 * Holds a chat participant's presence state, a lazily created message list, and per-card display
 * and paging flags. The add methods build a ChatMessage, append it, and register this card with
 * the session's chatting collection; the insert methods do the same through insert calls. Incoming
 * chat and admin messages added while the chat is not active raise the unread count and notify
 * ChatMessageIndicatorService, and activating the chat resets that count. Cards sort non-offline
 * states before offline, then by title.
 */
package com.jalvedex.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;
import java.util.Iterator;

public abstract class Card extends AbstractDataStateProvider implements Serializable, Comparable<Card> {
    /**
     * Presence values 0 to 3; getStateString maps each one to a localized label and any other
     * value to an empty string.
     */
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_IDLE = 2;
    public static final int STATE_BUSY = 3;
    /**
     * Starts at 0, so a card whose state is never set counts as offline when sorted.
     */
    protected int state;
    @CheckForNull
    public abstract String getTitle();

    @CheckForNull
    public CharSequence getSubtitle() {
        return null;
    }

    @CheckForNull
    public String getImageUrl() {
        return null;
    }

    public abstract boolean isGrayScaled();
    @CheckForNull
    public abstract String getTimeLabel();

    protected boolean chatActive = false;
    /**
     * Null until the first addMessage or insertMessage call creates it, so every reader in this
     * class checks for null first.
     */
    public @CheckForNull ChatMessageList messages;

    public boolean isChatActive() {
        return chatActive;
    }
    /**
     * Activating the chat clears the unread count. Deactivating leaves the count as it is, and
     * later incoming messages increment it again.
     */
    public void setChatActive(boolean chatActive) {
        this.chatActive = chatActive;
        if (chatActive && messages != null) {
            messages.setUnread(0);
        }
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    /**
     * Example: state 2 looks up the "state_idle" string, while 7 matches no case and returns "".
     */
    public static String getStateString(int state) {
        String str = "";
        switch (state) {
        case STATE_OFFLINE:
            str = Papaya.getString("state_offline");
            break;
        case STATE_ONLINE:
            str = Papaya.getString("state_online");
            break;
        case STATE_IDLE:
            str = Papaya.getString("state_idle");
            break;
        case STATE_BUSY:
            str = Papaya.getString("state_busy");
            break;
        default:
            break;
        }
        return str;
    }

    @CheckForNull
    public Drawable getDefaultDrawable() {
        return null;
    }

    public ChatMessage addSelfMessage(CharSequence message, long time) {
        // Self messages default to sub-type 0; see addSubSelfChatMessage.
        return addSubSelfChatMessage(message, time, 0);
    }

    public ChatMessage addSelfPicMessage(Bitmap bitmap, int picId) {
        // Picture messages carry empty text, and the message is credited to the session's own card
        // rather than to this one.
        ChatMessage msg = new ChatMessage(2, Session.SELF_CARD, "", bitmap, picId);
        addMessage(msg);
        return msg;
    }

    public ChatMessage addChatPicMessage(Card card, Bitmap bitmap, int picId, CharSequence message) {
        ChatMessage msg = new ChatMessage(3, card, message, bitmap, picId);
        addMessage(msg);
        // Counts as unread only when the chat is not active; the indicator receives the sender
        // card and the text.
        if (!chatActive) {
            if (messages != null) {
                messages.increaseUnread();
            }
            ChatMessageIndicatorService.indicateUnread(card, message);
        }
        return msg;
    }

    public ChatMessage addChatMessage(CharSequence message, Card card, int appID, long time) {
        ChatMessage msg = new ChatMessage(3, card, message, appID, time, 0);
        addMessage(msg);
        if (!chatActive) {
            if (messages != null) {
                messages.increaseUnread();
            }
            ChatMessageIndicatorService.indicateUnread(card, message);
        }
        return msg;
    }
    public ChatMessage addSystemMessage(CharSequence message) {
        ChatMessage msg = new ChatMessage(1, null, message, 0, 0, 0);
        addMessage(msg);
        return msg;
    }

    public ChatMessage addAdminMessage(CharSequence message, String url, Card card, long time, boolean insert) {
        ChatMessage msg = new ChatMessage(4, card, message, 0, time, 0);
        msg.setUrl(url);
        // With insert true, the message goes through insertMessage and neither the unread count
        // nor the indicator changes; only the append path alerts.
        if (insert) {
            insertMessage(msg);
        } else {
            addMessage(msg);
            if (!chatActive) {
                if (messages != null) {
                    messages.increaseUnread();
                }
                ChatMessageIndicatorService.indicateUnread(card, message);
            }
        }
        return msg;
    }

    public ChatMessage addAdminPicMessage(Card card, Bitmap bitmap, int picId, CharSequence message, String url, boolean insert) {
        ChatMessage msg = new ChatMessage(4, card, message, bitmap, picId);
        msg.setUrl(url);
        if (insert) {
            insertMessage(msg);
        } else {
            addMessage(msg);
            if (!chatActive) {
                if (messages != null) {
                    messages.increaseUnread();
                }
                ChatMessageIndicatorService.indicateUnread(card, message);
            }
        }
        return msg;
    }

    public ChatMessage addSubSelfChatMessage(CharSequence message, long time, int subType) {
        ChatMessage msg = new ChatMessage(2, Session.SELF_CARD, message, 0, time, subType);
        // The sub-type is also stored on type_self, which is the field lastSubSelfMessage matches
        // on.
        msg.type_self = subType;
        addMessage(msg);
        return msg;
    }

    /**
     * Creates the list on first use, then registers this card with the session's chatting
     * collection on every call, so that collection is touched once per message.
     */
    public void addMessage(ChatMessage msg) {
        if (messages == null) {
            messages = new ChatMessageList();
        }
        messages.add(msg);
        Session session = Papaya.getSession();
        session.getChattings().add(this);
    }

    public ChatMessage insertSelfMessage(CharSequence message, long time) {
        ChatMessage msg = new ChatMessage(2, Session.SELF_CARD, message, 0, time, 0);
        insertMessage(msg);
        return msg;
    }

    public ChatMessage insertChatMessage(CharSequence message, Card card, int appID, long time) {
        ChatMessage msg = new ChatMessage(3, card, message, appID, time, 0);
        insertMessage(msg);
        return msg;
    }

    public ChatMessage insertSystemMessage(CharSequence message) {
        ChatMessage msg = new ChatMessage(1, null, message, 0, 0, 0);
        insertMessage(msg);
        return msg;
    }

    public ChatMessage insertSelfPicMessage(Bitmap bitmap, int picId) {
        ChatMessage msg = new ChatMessage(2, Session.SELF_CARD, "", bitmap, picId);
        insertMessage(msg);
        return msg;
    }

    public ChatMessage insertChatPicMessage(Card card, Bitmap bitmap, int picId) {
        ChatMessage msg = new ChatMessage(3, card, "", bitmap, picId);
        insertMessage(msg);
        return msg;
    }

    /**
     * Mirrors addMessage but calls insert on both the message list and the session's chatting
     * collection.
     */
    public void insertMessage(ChatMessage msg) {
        if (messages == null) {
            messages = new ChatMessageList();
        }
        messages.insert(msg);
        Session session = Papaya.getSession();
        session.getChattings().insert(this);
    }

    public void removeMessageByPicId(int picId) {
        if (messages != null) {
            Iterator<ChatMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                ChatMessage msg = iterator.next();
                if (msg.getPicId() == picId) {
                    // Returning right after the removal means the iterator is never advanced once
                    // the list has changed; only the first message with the given pic id is
                    // removed.
                    removeMesssge(msg);
                    return;
                }
            }
        }
    }

    public void removeMesssge(ChatMessage msg) {
        if (messages != null) {
            messages.remove(msg);
        }
    }

    /**
     * Returns the first match in the list's iteration order, or null when there is no list or no
     * message with that type_self.
     */
    public @CheckForNull ChatMessage lastSubSelfMessage(int subType) {
        if (messages != null) {
            for (ChatMessage msg : messages) {
                if (msg.type_self == subType) {
                    return msg;
                }
            }
        }
        return null;
    }

    @Override
    public int compareTo(final Card card) {
        // Offline cards sort after every other state, and idle, busy and online are treated alike
        // here. Example: an online card compared with an offline one returns -1, so the online
        // card comes first.
        if (this == card) {
            return 0;
        } else if (this.state == STATE_OFFLINE && card.state != STATE_OFFLINE) {
            return 1;
        } else if (this.state != STATE_OFFLINE && card.state == STATE_OFFLINE) {
            return -1;
        } else {
            final String thisTitle = this.getTitle();
            final String otherTitle = card.getTitle();
            // Two cards in the same group fall back to title order, with a null title compared as
            // an empty string, so a card without a title sorts before titled ones.
            return LangUtils.nullAsEmpty(thisTitle).compareTo(LangUtils.nullAsEmpty(otherTitle));
        }
    }
    private boolean endLog = false;
    /**
     * Paging cursor for chat history, -1 until set; getChatRecord passes it unchanged to the
     * session request.
     */
    private long logTime = -1;

    public boolean isBlockedMe() {
        return isBlockedMe;
    }
    public void setBlockedMe(boolean isBlockedMe) {
        this.isBlockedMe = isBlockedMe;
    }
    public boolean isBlocked() {
        return isBlocked;
    }
    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    private boolean isBlocked = false;
    private boolean isBlockedMe = false;

    public int getColor() {
        return color;
    }
    public void setColor(int color) {
        this.color = color;
    }

    private ProgressBar pb = null;
    /**
     * -1 means no color was chosen; ChatAdapter draws a friend bubble with color 0 in that case.
     */
    private int color = -1;

    public void setPb(ProgressBar pb) {
        this.pb = pb;
    }
    public void showPB() {
        // Showing and hiding do nothing until setPb has supplied a bar.
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }
    public void dismissPB() {
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }
    public long getLogTime() {
        return logTime;
    }
    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }
    public boolean isEndLog() {
        return endLog;
    }
    public void setEndLog(boolean endLog) {
        this.endLog = endLog;
    }
    public void getChatRecord() {
        Session session = Papaya.getSession();
        session.requestChatRecord(this, logTime);
    }
}
