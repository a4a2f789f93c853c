/*
 * Adapts one card's message list for a list view. Counts and items are read live from that card,
 * so refreshWithCard only swaps the card and notifies observers. getView picks a system, self or
 * friend layout by message type and reuses a recycled view only when its tag is the matching
 * holder. It adds a date header whenever a message starts a new day relative to the one before it.
 * Admin messages that carry a URL turn the whole row into a link opened externally.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.BasePausableAdapter;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Calendar;

public class ChatAdapter extends BasePausableAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private Context ctx;
    /**
     * Null until refreshWithCard is called; while it is null, or while the card has no message
     * list, the adapter reports no items.
     */
    private Card card;

    public ChatAdapter(Context context) {
        ctx = context;
        inflater = LayoutInflater.from(context);
    }
    public void refreshWithCard(Card card) {
        this.card = card;
        notifyDataSetChanged();
    }
    public int getCount() {
        return (card != null && card.messages != null ? card.messages.size() : 0);
    }
    public @CheckForNull Object getItem(int position) {
        return (card != null && card.messages != null ? card.messages.get(position) : null);
    }
    public long getItemId(int position) {
        return position;
    }

    /**
     * The message type itself is returned as the view type, so it must stay below
     * getViewTypeCount's 5. The log calls only report bad states; the method still returns.
     */
    @Override
    public int getItemViewType(int position) {
        if (card == null) {
            LogUtils.e("invalid card states in getItemViewType: card is null");
        } else if (position > 0 && (card.messages == null || card.messages.size() <= position)) {
            LogUtils.e("invalid card message states: %d, %s", Integer.valueOf(position), card.messages);
        }
        return (card != null && card.messages != null ? card.messages.get(position).type : 0);
    }
    public int getViewTypeCount() {
        return 5;
    }
    public boolean hasStableIds() {
        return false;
    }
    /**
     * Builds the header text: the message's month/day label, plus ", " and the year when the
     * previous message is from an earlier year.
     */
    private String getMonth(int position, ChatMessage msg) {
        String month_day = msg.getMonth_day();
        ChatMessage msg1;
        if (position - 1 >= 0) {
            msg1 = (ChatMessage)card.messages.get(position - 1);
            if (msg.getYear() > msg1.getYear()) {
                month_day += ", " + msg.getYear();
            }
        }
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 to match the message's month. Example: if
        // today is day 16 of the current month, a message from day 16 shows the today string and
        // one from day 15 the yesterday string, replacing any year suffix.
        if(msg.getYear() == c.get(Calendar.YEAR) && msg.getMonth() == c.get(Calendar.MONTH)+1) {
            if(msg.getDay() == c.get(Calendar.DAY_OF_MONTH)) {
                month_day = Papaya.getString("chat_today");
            } else if(msg.getDay() == (c.get(Calendar.DAY_OF_MONTH) - 1)) {
                month_day = Papaya.getString("chat_yesterday");
            }
        }
        return month_day;
    }

    /**
     * Decides whether the row shows a date header. It is always shown at position 0; otherwise it
     * is shown when the year, else the month, else the day is greater than the previous message's.
     * Example: previous month 4 day 30 and current month 5 day 1 in the same year give true
     * through the month test.
     */
    private boolean getAddMonth(int position, ChatMessage msg) {
        boolean addMonth = false;
        ChatMessage msg1;
        if (position - 1 >= 0) {
            msg1 = (ChatMessage)card.messages.get(position - 1);
            if (msg.getYear() > msg1.getYear()) {
                addMonth = true;
            } else if (msg.getMonth() > msg1.getMonth()) {
                addMonth = true;
            } else if (msg.getDay() > msg1.getDay()) {
                addMonth = true;
            } else {
                addMonth = false;
            }
        }
        if (position == 0) {
            addMonth = true;
        }
        return addMonth;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (card != null && card.messages != null) {
            try {
                // Any exception from here on is caught and logged, and the possibly unfilled view
                // is still returned.
                ChatMessage msg = (ChatMessage)card.messages.get(position);
                String month_day = getMonth(position, msg);
                boolean addMonth = getAddMonth(position, msg);
                FriendMessageViewHolder friendHolder;
                SelfMessageViewHolder selfHolder;
                SystemMessageViewHolder systemHolder;
                switch (msg.type) {
                case 1:
                    // A recycled view is reused only when its tag is the matching holder type;
                    // otherwise a fresh layout is inflated and given a new holder.
                    if (view == null || !(view.getTag() instanceof SystemMessageViewHolder)) {
                        view = inflater.inflate(RR.layoutID("message_system"), null);
                        view.setTag(new SystemMessageViewHolder(view));
                    }
                    systemHolder = (SystemMessageViewHolder)view.getTag();
                    systemHolder.messageView.setText(msg.message);
                    break;
                case 2:
                    if (view == null || !(view.getTag() instanceof SelfMessageViewHolder)) {
                        view = inflater.inflate(RR.layoutID("message_self"), null);
                        view.setTag(new SelfMessageViewHolder(view));
                    }
                    selfHolder = (SelfMessageViewHolder)view.getTag();
                    selfHolder.imageView.refreshWithCard(msg.card);
                    selfHolder.messageView.setText(msg.message);
                    selfHolder.showPicView(msg.getBitmap() != null, msg.getPicId());
                    if(msg.getBitmap() != null) {
                        selfHolder.picView.setImageBitmap(msg.getBitmap());
                    }
                    selfHolder.setBubbleBackground(Session.SELF_CARD.getColor());
                    if(addMonth) {
                        selfHolder.setMonth(month_day);
                    } else {
                        selfHolder.removeMonth();
                    }
                    break;
                case 3:
                case 4:
                    if (view == null || !(view.getTag() instanceof FriendMessageViewHolder)) {
                        view = inflater.inflate(RR.layoutID("message_friend"), null);
                        friendHolder = new FriendMessageViewHolder(view, card);
                        view.setTag(friendHolder);
                    }
                    friendHolder = (FriendMessageViewHolder)view.getTag();
                    friendHolder.imageView.refreshWithCard(msg.card);
                    friendHolder.messageView.setText(msg.message);
                    // True unless the card is a UserCard whose user id the session reports as
                    // admin. It is passed along with whether the card is a UserCard.
                    boolean isVisitor = (!(card instanceof UserCard) || !Session.getAdmin(((UserCard)card).getUserID())); //default show report button
                    friendHolder.showPicView(msg.getBitmap() != null, msg.getPicId(), card instanceof UserCard, isVisitor);
                    if(msg.getBitmap() != null) {
                        friendHolder.picView.setImageBitmap(msg.getBitmap());
                    }
                    if(msg.type == 4) {
                        friendHolder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    // A card color of -1 means none was set and is drawn as 0.
                    friendHolder.setBubbleBackground((msg.card.getColor() == -1 ? 0 : msg.card.getColor()));
                    if(addMonth) {
                        friendHolder.setMonth(month_day);
                    } else {
                        friendHolder.removeMonth();
                    }
                    if(msg.type == 4 && (!LangUtils.isEmpty(msg.getUrl())) && view != null){
                        // Replacing the holder tag with the URL string makes this view fail the
                        // holder check on its next reuse, so it is re-inflated; onClick reads the
                        // URL back from the tag.
                        view.setTag(msg.getUrl());
                        view.setOnClickListener(this);
                    }
                    break;
                default:
                    LogUtils.e("unknown message type " + msg.type);
                    break;
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed in ChatAdapter.getView");
            }
        }
        // Never returns null: with no card, no messages, or a failure before inflation, an empty
        // View is supplied instead.
        return (view == null ? new View(ctx) : view);
    }
    public void onClick(View v) {
        // Only views whose tag was set to a URL in getView get this listener, so the tag is read
        // back as that URL string.
        final String url = (String) v.getTag();
        if(!LangUtils.isEmpty(url)) {
            ViewUtils.openExternalUri(ctx,url);
        }
    }
}
