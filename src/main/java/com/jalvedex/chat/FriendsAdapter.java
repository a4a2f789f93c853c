package com.jalvedex.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.Action;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.PausableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the chat friends screen. Groups are the session's card lists whose section header is
 * visible, and children are their cards. It also handles the action buttons in group headers and
 * taps on children.
 */
public class FriendsAdapter extends BaseExpandableListAdapter implements PausableAdapter, DataStateMonitor, ExpandableListView.OnChildClickListener {
  public static final int ACTION_CHAT_GROUP_CREATE = 0;
  public static final int ACTION_CHAT_GROUP_SEARCH = 1;
  public static final int ACTION_IM_SIGN_IN = 2;
  public static final int ACTION_IM_SIGN_OUT = 3;
  public static final int ACTION_IM_SIGNING_IN = 4;
  public static final int ACTION_IM_DELETE = 5;

  private Activity ctx;
  private LayoutInflater inflater;
  /**
   * Snapshot of the session's visible card lists, rebuilt only in refreshVisibleCardLists. All
   * group and child positions index into this list, so it must be rebuilt before the list view is
   * told to redraw.
   */
  private List<CardList> visibleCardLists = new ArrayList<CardList>();
  protected boolean paused;

  public FriendsAdapter(Activity ctx) {
    this.ctx = ctx;
    this.inflater = LayoutInflater.from(ctx);
    refreshVisibleCardLists();
    Papaya.getSession().registerMonitor(this);
  }

  @Override
  public boolean isPaused() {
    return paused;
  }

  @Override
  public void setPaused(boolean paused) {
    // Changes that arrive while paused are dropped rather than queued. Resuming always forces one
    // refresh so the view catches up.
    this.paused = paused;
    if (!paused) {
      notifyDataSetChanged();
    }
  }

  @Override
  public void notifyDataSetChanged() {
    // While paused, neither the snapshot nor the view is refreshed, so the two stay consistent
    // with each other even if the session has changed.
    if (!paused) {
      refreshVisibleCardLists();
      super.notifyDataSetChanged();
    }
  }

  // data state
  @Override
  public boolean onDataStateChanged(DataStateProvider provider) {
    notifyDataSetChanged();
    // Return value is passed back to the session's monitor mechanism unchanged from false.
    return false;
  }

  // adapter
  @Override
  public int getGroupCount() {
    return visibleCardLists.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return visibleCardLists.get(groupPosition).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return visibleCardLists.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return visibleCardLists.get(groupPosition).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Ids are plain positions and hasStableIds is false, because the snapshot can reorder or drop
    // groups on any refresh.
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    // init view
    if (convertView == null) {
      convertView = inflater.inflate(RR.layoutID("friends_group"), null);
      convertView.setTag(new FriendsGroupViewHolder(convertView));
    }
    final FriendsGroupViewHolder holder = (FriendsGroupViewHolder)convertView.getTag();
    // populate views
    final CardList cardList = visibleCardLists.get(groupPosition);
    holder.iconView.setImageDrawable(cardList.getIcon());
    holder.labelView.setText(cardList.getLabel());
    // An empty state set shows the collapsed indicator. Passing false keeps the existing drawable
    // without forcing a reset.
    holder.groupIndicatorView.setImageState(isExpanded ? new int[]{android.R.attr.state_expanded} : new int[0], false);
    if (isExpanded) {
      // populate actions view
      holder.actionsContentView.setVisibility(View.VISIBLE);
      // Recycled header views may still hold buttons from another group, so the buttons are always
      // rebuilt from scratch.
      holder.actionsContentView.removeAllViews();
      List<Action> actions = cardList.getActions();
      if (actions != null) {
        for (int i = 0; i < actions.size(); i++) {
          Action action = actions.get(i);
          TextView textView = new TextView(ctx);
          textView.setTag(action);
          textView.setText(action.label);
          textView.setOnClickListener(groupButtonListener);
          textView.setEnabled(action.enabled);
          // Non-focusable buttons let the header row itself still take expand and collapse clicks.
          textView.setFocusable(false);
          textView.setBackgroundDrawable(Papaya.getDrawable("gray_button_bgs"));
          textView.setTextColor(Color.BLACK);
          textView.setGravity(Gravity.CENTER_VERTICAL);
          textView.setPadding(ViewUtils.rp(3), ViewUtils.rp(0), ViewUtils.rp(3), ViewUtils.rp(0));
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          layoutParams.rightMargin = ViewUtils.rp(4);
          holder.actionsContentView.addView(textView, layoutParams);
        }
      }
    }
    else {
      holder.actionsContentView.setVisibility(View.GONE);
    }
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    // init view
    if (convertView == null) {
      convertView = inflater.inflate(RR.layoutID("friends_child"), null);
      convertView.setTag(new FriendsChildViewHolder(convertView));
    }
    FriendsChildViewHolder holder = (FriendsChildViewHolder)convertView.getTag();
    // populate views
    Card card = visibleCardLists.get(groupPosition).get(childPosition);
    holder.imageView.refreshWithCard(card);
    holder.titleView.setText(card.getTitle());
    holder.subtitleView.setText(card.getSubtitle());
    holder.timeView.setText(card.getTimeLabel());
    // A null message list or zero unread clears the badge. Otherwise a recycled row would show
    // another card's count.
    if (card.messages != null && card.messages.getUnread() > 0) {
      holder.unreadView.setBadgeValue(String.valueOf(card.messages.getUnread()));
    }
    else {
      holder.unreadView.setBadgeValue(null);
    }
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }


  private View.OnClickListener groupButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Each button carries its Action as its tag, set in getGroupView. For the IM actions,
      // action.data must be an IMCardList.
      Action action = (Action) v.getTag();
      switch (action.id) {
      case ACTION_CHAT_GROUP_CREATE:
        PPYActivityManager.openPRIALink(ctx, "static_newchatgroup");
        break;
      case ACTION_CHAT_GROUP_SEARCH:
        PPYActivityManager.openPRIALink(ctx, "static_searchchatgroup");
        break;
      case ACTION_IM_SIGN_IN: {
        IMCardList im = (IMCardList) action.data;
        // The list is marked signing in and the sign-in request is sent. The state change is then
        // broadcast so the header redraws, for example to show the signing-in action.
        im.setImState(IMCardList.STATE_SIGNING_IN);
        Papaya.send(4, im.protocal, im.username, im.password);
        Papaya.getSession().fireDataStateChanged();
        break;
      }
      case ACTION_IM_SIGN_OUT: {
        IMCardList im = (IMCardList) action.data;
        Papaya.send(5, im.imID);
        Papaya.getSession().closeIM(im);
        break;
      }
      // Tapping the signing-in placeholder does nothing, which leaves the attempt already in
      // progress running.
      case ACTION_IM_SIGNING_IN:
        break;

      case ACTION_IM_DELETE: {
        final IMCardList im = (IMCardList) action.data;
        if (im != null) {
          new CustomDialog.Builder(ctx)
              .setMessage(Papaya.getString("im_delete_confirm"))
              .setPositiveButton(Papaya.getString("delete"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The connection is closed before the account is removed. The list is then
                  // persisted and the card lists rebuilt, so the deleted account does not come
                  // back when the list is reloaded.
                  Papaya.getSession().closeIM(im);
                  Papaya.getSession().getIms().remove(im);
                  Papaya.getSession().getIms().saveToFile("papayaim1");
                  Papaya.getSession().refreshCardLists();
                  Papaya.getSession().fireDataStateChanged();
                }
              })
              .setNegativeButton(Papaya.getString("btn_cancel"), null)
              .show();
        }
        break;
      }
      default:
        LogUtils.e("unknown action id: " + action.id);
        break;
      }
    }
  };

  // on click
  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    final Card card = visibleCardLists.get(groupPosition).get(childPosition);
    final Session session = Papaya.getSession();
    if (card instanceof ChatRoomCard) {
      final ChatRoomCard room = (ChatRoomCard)card;
      // A room with a rule, state 0, and no accepted rule on record needs confirmation first. Once
      // accepted, the room id is stored so the dialog is not shown again for that room.
      if (room.rule != null && room.state == 0 && !session.getAcceptedChatRoomRules().contains(room.roomID)) {
        new CustomDialog.Builder(ctx).setTitle(Papaya.getString("accept_roomrule")).setMessage(room.rule).setPositiveButton(Papaya.getString("accept"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Positions are looked up again when the dialog is confirmed, because the snapshot may
            // have been rebuilt while it was open. This assumes the chat-room list is still
            // visible when the user confirms.
            int group = visibleCardLists.indexOf(session.getChatRooms());
            int child = session.getChatRooms().indexOf(room);
            session.getAcceptedChatRoomRules().add(room.roomID);
            startChat(group, child);
          }
        }).setNegativeButton(Papaya.getString("btn_cancel"), null).show();
        // The click is consumed here, and the chat starts only from the dialog's accept button.
        return true;
      }
    }
    startChat(groupPosition, childPosition);
    return true;
  }

  private void refreshVisibleCardLists() {
    List<CardList> lists = Papaya.getSession().getCardLists();
    visibleCardLists.clear();
    for (int i = 0; i < lists.size(); i++) {
      CardList list = lists.get(i);
      // Lists with a hidden section header are skipped, so visible group positions differ from the
      // session's own list positions.
      if (list.sectionHeaderVisible()) {
        visibleCardLists.add(list);
      }
    }
  }

  private void startChat(int groupPosition, int childPosition) {
    Session session = Papaya.getSession();
    CardList list = visibleCardLists.get(groupPosition);
    // Tapping a card in the contacts list does not open a chat.
    if (list != session.getContacts()) {
      Card card = list.get(childPosition);
      // The card is added to the open chats before its index is read. ChatActivity receives that
      // index as "active" and opens the tab at that position.
      session.getChattings().add(card);
      Intent intent = new Intent(ctx, ChatActivity.class);
      intent.putExtra("active", session.getChattings().indexOf(card));
      intent.putExtra("no_title", true);
      session.getChattings().fireDataStateChanged();
      session.fireDataStateChanged();
      PPYActivityManager.startActivity(ctx, intent);
    }
  }
}
