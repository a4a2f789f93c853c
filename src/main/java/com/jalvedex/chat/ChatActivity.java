/*
 * Shows one open chat card from the session's chattings list, with the whole layout built in code.
 * onCreate picks the card, builds the views and fills the adapter. onResume and onPause register
 * and unregister this activity as a monitor of the card, so onDataStateChanged refreshes the list
 * and the block button only while the screen is visible. Sending text or a photo, blocking and
 * closing all go through the Papaya session. The tracked flag gates every later PPYActivityManager
 * report, so they happen only when onCreated accepted this activity.
 */
package com.jalvedex.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * The conversation with one open chat: extra "active" is its index in the session's chattings
 * (the first one when absent) and "no_title" hides the window title. Text is sent as typed, a
 * picture from the gallery goes as a photo, and scrolling to the top asks for older history.
 */
public class ChatActivity extends Activity implements DataStateMonitor {
  /**
   * Set when blocks, friends or groups change; the web pages read and clear it to know they
   * should reload their chat data.
   */
  public static boolean CHAT_CHANGE_BLOCK = false;
  /**
   * Dialog id passed to showDialog and matched in onCreateDialog; SELECT_IMAGE is the request code
   * matched in onActivityResult.
   */
  private static final int DIALOG_BLOCKED_ME = 7;
  private static final int SELECT_IMAGE = 1;

  /**
   * Stays null when onCreate finishes early, so the lifecycle methods test it before using it.
   */
  private Card card;
  private ChatAdapter adapter;
  private ListView listView;
  private EditText input;
  private Button blockButton;
  // PPYActivityManager tracks this activity only when onCreated accepted it
  private boolean tracked;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to run before setContentView, which happens further down.
    if (getIntent().getBooleanExtra("no_title", false)) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    tracked = PPYActivityManager.onCreated(this);
    // An untracked activity gets no chattings, so it falls into the finish branch below.
    ChattingCardList chattings = tracked ? Papaya.getSession().getChattings() : null;
    int active = getIntent().getIntExtra("active", 0);
    // With three open chats, active 3 or -1 fails this check and the activity closes without a
    // view.
    if (chattings == null || active < 0 || active >= chattings.size()) {
      LogUtils.w("no chat at %d to show", active);
      finish();
      return;
    }
    card = chattings.get(active);
    setContentView(createContentView());
    // Fill the adapter first, then select the last row so the newest message is on screen.
    adapter.refreshWithCard(card);
    listView.setSelection(adapter.getCount() - 1);

    // An offline room card sends code 21 with its roomID when the screen opens.
    if (card instanceof ChatRoomCard && card.getState() == Card.STATE_OFFLINE) {
      Papaya.send(21, ((ChatRoomCard) card).roomID);
    }
    // User and group chats with no messages load their history once on open; rooms do not.
    if ((card instanceof UserCard || card instanceof ChatGroupCard) && (card.messages == null || card.messages.size() == 0)) {
      card.getChatRecord();
    }
    if (card.isBlockedMe()) {
      showDialog(DIALOG_BLOCKED_ME);
    }
  }

  private View createContentView() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    LinearLayout top = new LinearLayout(this);
    top.setPadding(ViewUtils.rp(4), ViewUtils.rp(2), ViewUtils.rp(4), ViewUtils.rp(2));
    TextView title = new TextView(this);
    title.setText(card.getTitle());
    title.setTextSize(18);
    top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
    pb.setVisibility(View.GONE);
    // The card keeps this progress bar until onDestroy hands it null.
    card.setPb(pb);
    top.addView(pb);
    // Only user chats get a block button; its label is set here and again after each data change.
    if (card instanceof UserCard) {
      blockButton = new Button(this);
      blockButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Papaya.getSession().blockSB(card);
        }
      });
      top.addView(blockButton);
      refreshBlockButton();
    }
    Button close = new Button(this);
    close.setText(Papaya.getString("close"));
    close.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        closeChat();
      }
    });
    top.addView(close);
    root.addView(top);

    listView = new ListView(this);
    // In normal transcript mode the list follows new rows only when its last row is already
    // visible, so reading older history is not interrupted.
    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
    listView.setDivider(null);
    adapter = new ChatAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Reaching the top of the history asks the server for the page before it.
        if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && !card.isEndLog()) {
          card.getChatRecord();
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });
    root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout bottom = new LinearLayout(this);
    // Room chats get no photo button; user, IM user and group chats do.
    if (card instanceof UserCard || card instanceof IMUserCard || card instanceof ChatGroupCard) {
      Button photo = new Button(this);
      photo.setText(Papaya.getString("takephoto"));
      photo.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The picked image comes back to onActivityResult under SELECT_IMAGE.
          startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), SELECT_IMAGE);
        }
      });
      bottom.addView(photo);
    }
    input = new EditText(this);
    input.setSingleLine(true);
    input.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up event sends, so one Enter press sends one message; the key-down event is
        // passed on.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
          send();
          return true;
        }
        return false;
      }
    });
    bottom.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button sendButton = new Button(this);
    sendButton.setText(Papaya.getString("chat_send"));
    sendButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        send();
      }
    });
    bottom.addView(sendButton);
    root.addView(bottom);
    return root;
  }

  /**
   * Shows the typed text at once and sends it; the time travels with it so the history can be
   * paged from it.
   */
  private void send() {
    // Trimming means input of only spaces sends nothing and the field keeps its text.
    String text = input.getText().toString().trim();
    if (text.length() > 0) {
      long time = System.currentTimeMillis();
      // The message is added to the card before it goes out, so it appears at once; the fire below
      // notifies the card's monitors, including this activity while it is resumed.
      card.addSelfMessage(text, time);
      Papaya.getSession().sendChatMessage(card, text, time);
      input.setText("");
      card.fireDataStateChanged();
    }
  }

  /**
   * Leaves the chat: it is no longer listed as open, and a room is left on the server too.
   */
  private void closeChat() {
    Session session = Papaya.getSession();
    if (card instanceof ChatRoomCard) {
      Papaya.send(23, ((ChatRoomCard) card).roomID);
      ((ChatRoomCard) card).logout();
    }
    // Removing the card and firing on both the list and the session lets other monitors update
    // before this screen finishes.
    session.getChattings().remove(card);
    session.getChattings().fireDataStateChanged();
    session.fireDataStateChanged();
    finish();
  }

  private void refreshBlockButton() {
    if (blockButton != null) {
      blockButton.setText(Papaya.getString(card.isBlocked() ? "unblock" : "block"));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // card is checked because onCreate may have finished without one.
    if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null && card != null) {
      Uri selectedImage = data.getData();
      try {
        // The picture is scaled to fit 240 by 240, compressed as JPEG at quality 35, and sent with
        // the MD5 of those exact bytes.
        Bitmap resizedBitmap = ViewUtils.createScaledBitmap(getContentResolver(), selectedImage, 240, 240, true);
        if (resizedBitmap != null) {
          byte[] bytes = ViewUtils.compressBitmap(resizedBitmap, Bitmap.CompressFormat.JPEG, 35);
          Papaya.getSession().sendPhoto(card, bytes, IOUtils.md5(bytes));
          resizedBitmap.recycle();
        }
      } catch (Exception e) {
        // Any failure while reading, scaling or sending is logged, and no photo is sent.
        LogUtils.w(e, "Failed to send photo");
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_BLOCKED_ME) {
      return new AlertDialog.Builder(this)
          .setTitle(Papaya.getString("info"))
          .setMessage(Papaya.getString("chat_blocked_me"))
          .setPositiveButton(Papaya.getString("base_ok"), null)
          .create();
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onDataStateChanged(DataStateProvider provider) {
    // View updates are posted to the UI thread because the callback is not guaranteed to arrive on
    // it.
    runOnUiThread(new Runnable() {
      public void run() {
        // adapter is null if onCreate finished early, and then nothing is touched.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          refreshBlockButton();
        }
      }
    });
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (tracked) PPYActivityManager.onResumed(this);
    if (card != null) {
      // Marks the chat as the one on screen and refreshes the unread indicator while registered
      // for updates.
      card.setChatActive(true);
      card.registerMonitor(this);
      ChatMessageIndicatorService.refreshUnread();
      adapter.setPaused(false);
    }
  }

  @Override
  protected void onPause() {
    // Undoes onResume, so the card no longer notifies this activity while it is in the background.
    if (card != null) {
      card.setChatActive(false);
      card.unregisterMonitor(this);
      adapter.setPaused(true);
    }
    if (tracked) PPYActivityManager.onPaused(this);
    super.onPause();
  }

  @Override
  public void finish() {
    // The report comes before super.finish and also covers the early finish from onCreate when it
    // was tracked.
    if (tracked) PPYActivityManager.onFinished(this);
    super.finish();
  }

  @Override
  protected void onDestroy() {
    if (card != null) {
      // Drops the progress bar reference handed to the card in createContentView.
      card.setPb(null);
    }
    if (tracked) PPYActivityManager.onDestroyed(this);
    super.onDestroy();
  }
}
