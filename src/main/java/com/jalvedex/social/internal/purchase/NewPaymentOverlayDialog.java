/*
 * A confirm-purchase dialog showing the item's icon, name and description, the user's avatar,
 * nickname and balance, and yes and no buttons. Confirming shows a loading state and starts a
 * PPYUrlPaymentRequest with this dialog as delegate; its outcome hides loading, dismisses the
 * dialog and is forwarded to the payment's own delegate. Declining or pressing back dismisses the
 * dialog and reports onPaymentClosed to that delegate.
 */
package com.jalvedex.social.internal.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.RR;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.UserImageView;

public class NewPaymentOverlayDialog extends OverlayCustomDialog implements
DialogInterface.OnClickListener, PPYPaymentDelegate {
  private PPYPayment payment;
  /**
   * -1 means the balance is unknown, which skips the shortfall check in onClick; the constructor
   * overwrites it with its argument.
   */
  private int credit = -1;
  private Button negativeButton;
  private LinearLayout userInfoView;
  private ImageView separatorView;


  private UserImageView userImageView;
  private TextView usernameView;
  private TextView creditView;

  /**
   * Builds the view tree in the constructor: a vertical column holding the header row, the user
   * info row and a separator line, in that order.
   */
  public NewPaymentOverlayDialog(Context context, PPYPayment payment, int credit) {
    super(context);
    this.payment = payment;
    this.credit = credit;

    negativeButton = (Button)f("dialog_button_negative");
    LinearLayout custom = new LinearLayout(context);
    custom.setOrientation(LinearLayout.VERTICAL);  
    {
      LinearLayout ll = new LinearLayout(context);
      ll.setOrientation(LinearLayout.HORIZONTAL); 
      custom.addView(ll, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));

      {
        LazyImageView iv = new LazyImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Icon source by priority: a resource id above zero, then a drawable, then a URL; with
        // none of them the image view is set to GONE.
        if (payment.getIconID() > 0) {
          iv.setImageResource(payment.getIconID());
        }
        else if (payment.getIconDrawable() != null) {
          iv.setImageDrawable(payment.getIconDrawable());
        }
        else if (payment.getIconURL() != null) {
          iv.setImageUrl(payment.getIconURL());
        }
        else {
          iv.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(
            ViewUtils.rp(45), ViewUtils.rp(45));
        ll.addView(iv, lp);
      }

      {
        LinearLayout vl = new LinearLayout(context);
        vl.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ViewUtils.rp(5);
        ll.addView(vl, lp);
        {
          TextView titleView = new TextView(context);
          titleView.setText(payment.getName());
          titleView.setTextColor(Color.BLACK);
          titleView.setTypeface(Typeface.DEFAULT_BOLD);
          titleView.setTextSize(16);
          LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          vl.addView(titleView, lp2);
        }
        {
          // The description sits in a ScrollView, so long text scrolls inside its own view under
          // the bold title.
          ScrollView sv = new ScrollView(context);
          vl.addView(sv, new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          TextView descView = new TextView(context);
          descView.setTextSize(15);
          descView.setText(payment.getDescription());
          descView.setTextColor(Color.BLACK);
          sv.addView(descView);
        }
      }
      {
        userInfoView = new LinearLayout(context);
        userInfoView.setOrientation(LinearLayout.HORIZONTAL);
        custom.addView(userInfoView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        separatorView = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.rp(1));
        lp.topMargin = ViewUtils.rp(5);
        lp.bottomMargin = ViewUtils.rp(5);
        separatorView.setBackgroundResource(RR.drawableID("line"));
        custom.addView(separatorView, lp);
      }
      {
        userImageView = new UserImageView(context);
        userInfoView.addView(userImageView, new LinearLayout.LayoutParams(
            ViewUtils.rp(45), ViewUtils.rp(45)));
        
        {
          LinearLayout vl = new LinearLayout(context);
          vl.setOrientation(LinearLayout.VERTICAL);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
          lp.leftMargin = ViewUtils.rp(5);
          userInfoView.addView(vl, lp);
          {
            usernameView = new TextView(context);
            usernameView.setTextColor(Color.parseColor("#585858"));
            usernameView.setTextSize(14);
            // Long nicknames are cut in the middle.
            usernameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // Both text lines carry weight 1, so spare height in the vertical column is shared
            // between them.
            lp2.weight = 1;
            vl.addView(usernameView, lp2);
          }
          
          {
            creditView = new TextView(context);
            creditView.setTextColor(Color.parseColor("#585858"));
            creditView.setTextSize(14);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.weight = 1;
            vl.addView(creditView, lp2);
          }
          
        }
      }


    }  
    setView(custom);
    setIcon(RR.drawableID("papaya"));
    // The title joins two formatted strings: one with the item name, one with its papaya price.
    setTitle(LangUtils.format(Papaya.getString("purchase_title1"), payment.getName()) +
        LangUtils.format(Papaya.getString("purchase_title2"), payment.getPapayas()));
    // Button -2 is labelled yes and -1 no; both onClick overloads act on these codes, so swapping
    // them here swaps what each label does.
    setButton(-2, Papaya.getString("base_yes"), this);
    setButton(-1, Papaya.getString("base_no"), this);

    userInfoView.setVisibility(View.GONE);
    separatorView.setVisibility(View.VISIBLE);
    userInfoView.setVisibility(View.VISIBLE);
    // Avatar and nickname come from the current session; the balance shown is the credit passed
    // in.
    userImageView.setImageUrl(LangUtils.format("getavatarhead?uid=%d", SocialSessionInternal.getInstance().getUID()));
    usernameView.setText(SocialSessionInternal.getInstance().getNickname());
    creditView.setText(LangUtils.format(Papaya.getString("text_current_balance"), credit));
    
    
  }
  
  /**
   * Shared by declining and by an unaffordable yes: dismisses, then tells the payment's delegate
   * the dialog closed.
   */
  private void hideCallDelegate() {
    this.dismiss();
    PPYPaymentDelegate d = payment.getDelegate();
    if (d != null) {
      d.onPaymentClosed(payment);
    }
  }

  public void onClick(OverlayCustomDialog dlg, int button) {
    if(button == -2) {
      // A known balance below the price makes yes close like no: credit 40 against a price of 50
      // closes, while credit 50 or -1 goes on to pay.
      if(credit >= 0 && credit < payment.getPapayas()) {
        hideCallDelegate();
      }
      else {
        this.showLoading();
        GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buyitem_click_yes", Papaya.getApplicationContext().getPackageName(), 1);
        // This dialog is the request's delegate, so the reply returns through onPaymentFailed or
        // onPaymentFinished below.
        PPYUrlPaymentRequest r = new PPYUrlPaymentRequest(payment, this);
        r.start(true);
      }
    } else if (button == -1) {
      hideCallDelegate();
      GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buyitem_click_no", Papaya.getApplicationContext().getPackageName(), 1);

    }
  }

  /**
   * Ignored here; closing is reported from hideCallDelegate instead.
   */
  public void onPaymentClosed(PPYPayment payment) {
  }
  /**
   * Loading is hidden before dismissing; the failure goes to the payment's own delegate with the
   * request's code and message, then is logged.
   */
  public void onPaymentFailed(PPYPayment payment, int errorCode, String error) {
    this.hideLoading();
    this.dismiss();
    PPYPaymentDelegate d = payment.getDelegate();
    if (d != null) d.onPaymentFailed(payment, errorCode, error);
    LogUtils.w("onPaymentFailed: %d, %s", errorCode, error);
  }
  /**
   * Same order as the failure path: clear loading, dismiss, forward.
   */
  public void onPaymentFinished(PPYPayment payment) {
    this.hideLoading();
    this.dismiss();
    PPYPaymentDelegate d = payment.getDelegate();
    if (d != null) d.onPaymentFinished(payment);
  }
  protected int getPreferredVisibility() {
    return ViewGroup.VISIBLE;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = true;
    // Back while a request is loading goes to the superclass; otherwise it counts as pressing no.
    if (keyCode == KeyEvent.KEYCODE_BACK && !isLoading()) {
      onClick(this, -1);
      dismiss();
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  /**
   * Same logic as the OverlayCustomDialog overload, but sends no analytics events.
   */
  public void onClick(DialogInterface dialog, int button) {
    if(button == -2) {
      if(credit >= 0 && credit < payment.getPapayas()) {
        hideCallDelegate();
      }
      else {
        this.showLoading();
        PPYUrlPaymentRequest r = new PPYUrlPaymentRequest(payment, this);
        r.start(true);
      }
    } else if (button == -1) {

      hideCallDelegate();

    }
  }
}
