/*
 * Registration dialog that collects a user name and password and hands them to server requests.
 * The constructor picks a default user name from the device's accounts and maps
 * RegistrationContext codes to intro texts; onCreate then inflates reg_dialog and wires the views
 * in setupViews. When the name box loses focus, a check request goes to _checkDelegate, and
 * confirming a filled form sends a register request to _registerDelegate while a spinner shows.
 * Skip and back close the dialog and report a RegistrationResult code to the PPYRegisterDelegate.
 * setSkippable and setAwayListener must be called before the dialog is first shown, since
 * setupViews reads them once.
 */
package com.jalvedex.view.registration;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.RR;
import com.jalvedex.service.AppAccount;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.social.internal.web.UrlCheckRequest;
import com.jalvedex.social.internal.web.UrlRegisterRequest;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.DynamicTextView;
import com.jalvedex.web.UrlRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationDialog extends InputDialog {
  /**
   * Shared across instances: set when a dialog is created, cleared by endDialog.
   */
  public static boolean isShown = false;

  private Handler _handler;
  private int DARK_GRAY = 0xff4E4E4E;

  private boolean _skippable = false;

  private View.OnClickListener _awayListener;
  private UrlRequest.RequestDelegate _checkDelegate;
  private UrlRequest.RequestDelegate _registerDelegate;

  /**
   * Intro text per context code. Codes with no entry, such as FEEDBAR_LOGO, get null here, and the
   * hello view then shows nothing.
   */
  private HashMap<Integer, String> _textsTable = new HashMap<Integer, String>();
  public int dialogContext;

  /**
   * Suffix strings in a fixed order. The constructor picks from them by index, so reordering them
   * changes which context gets which text.
   */
  private String[] _commonSuffixTable = { Papaya.getString("common_suffix7"),
      Papaya.getString("common_suffix8"),
      Papaya.getString("common_suffix9"),
      Papaya.getString("common_suffix10"),
      Papaya.getString("common_suffix11"),
      Papaya.getString("common_suffix1"),
      Papaya.getString("common_suffix3") };

  private PPYRegisterDelegate delegate;

  /**
   * Callback that learns how the dialog ended, as a RegistrationResult code.
   */
  public interface PPYRegisterDelegate {

    abstract public void onRegisterFinish(int result);
  }

  
  /**
   * Sends whatever the box holds when it loses focus, including the gray default or an empty
   * string; the reply reaches _checkDelegate as it is set at this moment.
   */
  private void checkUsername(String username) {
    UrlCheckRequest request = new UrlCheckRequest(username);
    request.setDelegate(_checkDelegate);
    Log.d("OP", "Starting json_a");
    request.start(true);
  }

  /**
   * The request carries _registerDelegate as it is set at this moment, and the spinner is shown
   * after the request starts.
   */
  private void sendRegister(String username, String password) {
    UrlRegisterRequest reqeuest = new UrlRegisterRequest(username, password);
    reqeuest.setDelegate(_registerDelegate);
    Log.d("OP", "Starting json_b");
    reqeuest.start(true);
    showProgress();
  }

  /**
   * Returns 1 in every case. An incomplete form has already shown its message through the base
   * check, and a complete one starts registration.
   */
  protected int validate(String userName, String passWord) {
    int result = super.validate(userName, passWord);
    if (result == 1) {
      sendRegister(userName, passWord);
    }
    result = 1;
    return result;
  }

  public RegistrationDialog(final Context context, int dlgContext,
      PPYRegisterDelegate del) {
    // Uses the base constructor that sets no window animation.
    super(context, 0);
    dialogContext = dlgContext;
    delegate = del;
    JSONArray json;
    json = listAccounts();
    DEFAULT_USERNAME = Papaya.getString("default_account");
    // prefer the device's Google account name as the default user name
    if (json != null) {
      for (int i = 0; i < json.length(); i++) {
        JSONObject o = json.optJSONObject(i);
        if (WebUtils.getJsonString(o, "type").equals("com.google")) {
          DEFAULT_USERNAME = WebUtils.getJsonString(o, "name");
        }
      }
    }

    // Example: COMMON maps to index 5, the common_suffix1 text, and MORE_PAPAYAS maps to index 0,
    // common_suffix7.
    _textsTable.put(RegistrationContext.COMMON, _commonSuffixTable[5]);
    _textsTable.put(RegistrationContext.MORE_PAPAYAS, _commonSuffixTable[0]);
    _textsTable.put(RegistrationContext.SEND_PMAIL, _commonSuffixTable[4]);
    _textsTable.put(RegistrationContext.UPLOAD_SCORE, _commonSuffixTable[6]);
    _textsTable.put(RegistrationContext.RECOMMANDATION, _commonSuffixTable[1]);
    _textsTable.put(RegistrationContext.ADDING_FRIENDS, _commonSuffixTable[2]);
    _textsTable.put(RegistrationContext.CHALLENGE, _commonSuffixTable[3]);
  }

  /**
   * Any exception gives null, and the constructor then keeps the default_account text.
   */
  private JSONArray listAccounts() {
    JSONArray array = null;
    try {
      array = AppAccount.toJSONArray(AppAccountManager.getWrapper().listAccounts());
    } catch (Exception e) {
    }
    return array;
  }

  @Override
  protected void setupViews() {
    DynamicTextView titleView = f("dialog_title");
    titleView.setText(Papaya.getString("registration_title"));
    TextView helloView = f("helloView");
    helloView.setText(_textsTable.get(dialogContext));
    helloView.setTextColor(DARK_GRAY);

    // These base fields are the ones changeValide and the text watcher act on, so they are
    // assigned before any listener can fire.
    _validText = (TextView) f("validationView");
    _validText.setTextColor(Color.RED);
    _validText.setTextSize(10);
    _userNameView = (AutoCompleteTextView) f("accountBox");
    _userNameView.addTextChangedListener(_textWatcher);
    _userNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      // Gaining focus selects all text and turns it black, so typing replaces the default; losing
      // focus checks the name.
      public void onFocusChange(View v, boolean hasFocus) {
        AutoCompleteTextView view = (AutoCompleteTextView) v;
        String userName = view.getText().toString();
        if (hasFocus) {
          view.setSelection(0, userName.length());
          view.setTextColor(Color.BLACK);
        } else {
          checkUsername(userName);
        }
      }
    });
    
    final EditText passwordBox = (EditText) f("passwordBox");
    passwordBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        EditText text = (EditText) v;
        // The first focus clears the gray default password; later focuses keep what was typed.
        if (hasFocus) {
          _pwdFocusedTime++;
          setInputViewState(_pwdFocusedTime, v);
        }
      }
    });

    Button confirmButton = (Button) f("confirmButton");
    confirmButton.setText(Papaya.getString("confirm"));
    confirmButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The label carries the context code, e.g. Scene no: 5 for UPLOAD_SCORE.
        GATrackWrapperBase.trackEvent(TrackConstants.CTG_DIALOG, TrackConstants.CONFIRM_CLICK, "Scene no: " + dialogContext, TrackConstants.GA_MAGIC_INT);    
        String userName = _userNameView.getText().toString();
        String password = passwordBox.getText().toString();
        validate(userName, password);
        
      }
    });
    
    Button awayButton = (Button) f("awayButton");
    awayButton.setText(Papaya.getString("away"));
    // Read once here, so setAwayListener has no effect after the views are set up.
    awayButton.setOnClickListener(_awayListener);

    TextView skipButton = (TextView) f("skipButton");
    String skipString = Papaya.getString("skip");
    SpannableString skipSpannable = new SpannableString(skipString);
    ClickableSpan skipClickable = new ClickableSpan() {
      public void onClick(View widget) {
        GATrackWrapperBase.trackEvent(TrackConstants.CTG_DIALOG, TrackConstants.SKIP_CLICK, "Scene no: " + dialogContext, TrackConstants.GA_MAGIC_INT);
        endDialog(RegistrationResult.SKIPPED);
      }

      public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        ds.setColor(DARK_GRAY);
      }

    };
    // The whole skip text is clickable.
    skipSpannable.setSpan(skipClickable, 0, skipString.length(), 0);

    skipButton.setText(skipSpannable);
    skipButton.setMovementMethod(LinkMovementMethod.getInstance());
    skipButton.setTextSize(10);
    // Zero is a transparent highlight, so tapping the link leaves no colored box.
    skipButton.setHighlightColor(0);
    // The view is only made visible here and never hidden, so the layout decides the default.
    if (_skippable) {
      skipButton.setVisibility(View.VISIBLE);
    }

    Context context = getContext();

    final TextView termsView = (TextView) f("termsView");
    String termsString = Papaya.getString("terms");
    SpannableString termsSpannable = new SpannableString(termsString);
    ForegroundColorSpan colorSpan = new ForegroundColorSpan(DARK_GRAY);
    termsSpannable.setSpan(colorSpan, 0, termsString.length(), 0);
    ClickableSpan termsClickable = new ClickableSpan() {
      public void onClick(View widget) {
        TermsDialog d = new TermsDialog(getContext());
        d.show();
      }

      public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        ds.setColor(DARK_GRAY);
      }
    };
    // The link starts at the terms_start text, which must occur inside terms, and runs to the end.
    termsSpannable.setSpan(termsClickable, termsString.indexOf(Papaya
        .getString("terms_start")), termsString.length(), 0);
    termsView.setText(termsSpannable);
    termsView.setMovementMethod(LinkMovementMethod.getInstance());
    termsView.setHighlightColor(0);

    setBoxState(_userNameView, 0);
    setBoxState(passwordBox, 1);

    Button helpButton = (Button) f("helpButton");
    helpButton.setFocusable(true);
    helpButton.setFocusableInTouchMode(true);
    // Moving focus to the help button leaves both boxes unfocused at start, so their gray defaults
    // stay until the user taps one.
    helpButton.requestFocus();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(RR.layoutID("reg_dialog"));
    setupViews();
    isShown = true;
  }

  @Override
  public void onBackPressed() {
    // Back closes through endDialog, so the delegate still receives CANCELED.
    endDialog(RegistrationResult.CANCELED);
  }

  
  public void setSkippable(boolean skippable) {
    _skippable = skippable;
  }

  public void setAwayListener(View.OnClickListener listener) {
    _awayListener = listener;
  }

  public void setCheckDelegate(UrlRequest.RequestDelegate delegate) {
    _checkDelegate = delegate;
  }

  public void setRegisterDelegate(UrlRequest.RequestDelegate delegate) {
    _registerDelegate = delegate;
  }

  /**
   * Clears the flag and dismisses before notifying, so the callback already sees isShown as false.
   */
  public void endDialog(int result) {
    isShown = false;
    dismiss();
    fireRegisterDelegate(delegate, result);
  }

  /**
   * Static, so it needs no dialog instance. A null delegate is ignored, and any exception from the
   * callback is swallowed, which also skips the log line.
   */
  public static void fireRegisterDelegate(PPYRegisterDelegate del, int result) {
    if (del != null) {
      try {
        del.onRegisterFinish(result);
        LogUtils.w("fire register delegate: %s %d", del, result);
      } catch (Exception ex) {

      }
    }
  }
}
