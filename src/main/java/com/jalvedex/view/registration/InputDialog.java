/*
 * Base dialog for account entry screens. Subclasses inflate a layout and implement setupViews,
 * then use f to look up views by resource name. The helpers here show gray default text, clear it
 * on first focus and check that both fields are filled. Validation messages go to _validText
 * through changeValide, which does nothing until a subclass has assigned that view. One
 * SignalReceiver at a time can receive raiseSignal calls, and showProgress and hideProgress manage
 * one ProgressDialog.
 */
package com.jalvedex.view.registration;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.charge.Signal;
import com.jalvedex.view.charge.SignalReceiver;

public abstract class InputDialog extends Dialog {

  protected SignalReceiver _receiver;
  protected ProgressDialog _progress;

  /**
   * Gray placeholder texts written by setBoxState; a subclass may overwrite them before its views
   * are set up.
   */
  protected String DEFAULT_USERNAME = "";
  protected String DEFAULT_PASSWORD = Papaya.getString("default_pwd");

  /**
   * Focus-gain counters; setInputViewState clears a box only when the count it is given is exactly
   * 1.
   */
  protected int _pwdFocusedTime = 0;
  protected int _userFocusedTime = 0;

  protected AutoCompleteTextView _userNameView;

  protected TextView _validText;

  public InputDialog(Context context) {
    super(context, RR.styleID("DialogTheme"));
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    _progress = new ProgressDialog(context);
    Window window = getWindow();
    window.setWindowAnimations(RR.styleID("dialogAnim"));
  }

  /**
   * Same as the first constructor but without the window animation; the int only selects this
   * overload.
   */
  public InputDialog(Context context, int forDistinguish) {
    super(context, RR.styleID("DialogTheme"));
    _progress = new ProgressDialog(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  protected abstract void setupViews();

  @SuppressWarnings("unchecked")
  protected <T> T f(String id) {
    View ret = findViewById(RR.id(id));
    if (ret == null){
      LogUtils.w("can't find view with id %s", id);
    }        
    return (T) ret;
  }
  
  /**
   * Returns 1 when both fields are non-empty, otherwise 0 after showing a message. The user name
   * is checked first, so an empty pair reports only the name.
   */
  protected int validate(String userName, String passWord) {
    int result = 0;
    if (userName.length() == 0) {
      changeValide(Papaya.getString("userNameEmpty"));
    } else if (passWord.length() == 0) {
      changeValide(Papaya.getString("passwordMatch"));
    } else {
      result = 1;
    }
    return result;
  }

  /**
   * Tag 0 writes the default user name and tag 1 the default password; any other tag only grays
   * the text.
   */
  protected void setBoxState(EditText v, int boxTag) {
    v.setTextColor(Color.GRAY);
    switch (boxTag) {
    case 0:
      v.setText(DEFAULT_USERNAME);
      break;
    case 1:
      v.setText(DEFAULT_PASSWORD);
      break;
    }
  }

  protected void setInputViewState(int focusTime, View v) {
    EditText ev = (EditText) v;
    if (focusTime == 1) {
      ev.setText("");
    }
    ev.setTextColor(Color.BLACK);
  }

  protected TextWatcher _textWatcher = new TextWatcher() {

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    public void afterTextChanged(Editable s) {
      String username = s.toString();
      // offer common mail domains once the user types '@'
      if (username.endsWith("@")) {
        String[] autoMails = new String[] {
            username + "gmail.com",
            username + "hotmail.com",
            username + "aol.com",
            username + "yahoo.com",
            username + "sdkmail.example",
        };
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(), RR.layoutID("autolist_item"), autoMails) {
            
        };
        _userNameView.setAdapter(aa);
        // The threshold is one past the current length, so suggestions appear after one more
        // character: for bob@ (4 characters) the list opens at 5.
        _userNameView.setThreshold(username.length() + 1);
      }
    }

  };

  protected void raiseSignal(Signal s) {
    if (_receiver != null) {
      _receiver.handleSignal(s);
    }
  }

  /**
   * Only one receiver is held, and a new one replaces the old.
   */
  public void registerSignalReceiver(SignalReceiver receiver) {
    if (_receiver != receiver) {
      _receiver = receiver;
    }
  }

  public void unregisterSignalReceiver() {
    _receiver = null;
  }

  public void showProgress() {
    // Replaces _progress with a new cancelable spinner from ProgressDialog.show, so hideProgress
    // dismisses the latest one.
    if (!_progress.isShowing()) {
      _progress = ProgressDialog.show(getContext(), "", Papaya
          .getString(RR.stringID("base_entry_wait")), true, true);
    }
  }

  public void hideProgress() {
    if (_progress.isShowing()) {
      _progress.dismiss();
    }
  }

  /**
   * Updates the view through ViewUtils.runInHandlerThread rather than directly. The text turns
   * green only for the nameAvailable text and red for every other message.
   */
  public void changeValide(final String msg){
    if (_validText !=null){
      ViewUtils.runInHandlerThread(new Runnable() {
        public void run(){
          _validText.setVisibility(View.VISIBLE);
          _validText.setText(msg);
          if (msg.equals(Papaya.getString("nameAvailable"))){
            _validText.setTextColor(0xFF619600);
          }else{
            _validText.setTextColor(Color.RED);          
          }
        }
      });
    }
  }
}
