package com.jalvedex.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;

/**
 * The friends screen ("friends://"): the session's card lists as sections, from open chats to
 * friends. Tapping a card opens its chat.
 */
public class FriendsActivity extends Activity {
  private FriendsAdapter adapter;
  // PPYActivityManager tracks this activity only when onCreated accepted it
  private boolean tracked;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A rejected activity finishes at once without building its views; every later callback then
    // skips the manager and the adapter.
    tracked = PPYActivityManager.onCreated(this);
    if (!tracked) {
      finish();
      return;
    }
    setTitle(Papaya.getString("base_menu_imchat"));
    ExpandableListView list = new ExpandableListView(this);
    // The section headers draw their own indicator.
    list.setGroupIndicator(null);
    adapter = new FriendsAdapter(this);
    list.setAdapter(adapter);
    list.setOnChildClickListener(adapter);
    // Every section starts expanded.
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      list.expandGroup(i);
    }
    setContentView(list);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (tracked) {
      PPYActivityManager.onResumed(this);
      // The adapter resumes only after the manager has seen the activity resume, and pauses before
      // the manager sees it pause.
      adapter.setPaused(false);
    }
  }

  @Override
  protected void onPause() {
    if (tracked) {
      adapter.setPaused(true);
      PPYActivityManager.onPaused(this);
    }
    super.onPause();
  }

  @Override
  public void finish() {
    // During onCreate, tracked is still false, so a rejected activity is never reported as
    // finished.
    if (tracked) PPYActivityManager.onFinished(this);
    super.finish();
  }

  @Override
  protected void onDestroy() {
    if (tracked) {
      // Stops session updates from reaching the adapter of a destroyed screen.
      Papaya.getSession().unregisterMonitor(adapter);
      PPYActivityManager.onDestroyed(this);
    }
    super.onDestroy();
  }
}
