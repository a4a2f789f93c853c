/*
 * Shows a dialog asking whether the user wants to get more papayas for a payment, with the item
 * icon, a prompt, the user's avatar, nickname and balance, and yes and no buttons. Yes uses in-app
 * billing only when there is an app id, the build source is "market", billing is supported and the
 * region is GLOBAL. Otherwise yes closes the dialog and opens the get-papayas page. The billing
 * purchase call is given this dialog, whose failure and finish callbacks hide loading, dismiss and
 * forward to the payment's own delegate. The three-argument constructor leaves the app id null,
 * and the back key is handled like no.
 */
package com.jalvedex.social.internal.purchase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.UserImageView;

public class PurchasePapayasOverlayDialog extends OverlayCustomDialog implements DialogInterface.OnClickListener, PPYPaymentDelegate {
    private PPYPayment payment;
    private LinearLayout userInfoView;
    private UserImageView userImageView;
    private TextView usernameView;
    private TextView creditView;
    private ImageView separatorView;
    /**
     * Billing product id from the five-argument constructor. It stays null with the three-argument
     * constructor, which rules out the billing path in onClick.
     */
    private String appId = null;
    /**
     * The constructor's context, kept for the billing purchase call in onClick.
     */
    private Context ctx;

    /**
     * Dismisses, then reports closing to the payment's delegate if one is set. The fallback "yes"
     * path, "no" and the back key all use it.
     */
    private void hideCallDelegate() {
        dismiss();
        PPYPaymentDelegate delegate = payment.getDelegate();
        if (delegate != null)
            delegate.onPaymentClosed(payment);
    }

    @Override
    public void onClick(DialogInterface dlg, int button) {
        // The "yes" action is bound to the negative button, "no" to the positive one
        if (button == AlertDialog.BUTTON_NEGATIVE) {
            LogUtils.d("appid = %s && PapayaConfig.SOURCE = %s && PPYBillingManager.getBilling().billingSupported() is %s", this.appId, PapayaConfigBase.SOURCE, PPYBillingManager.getBilling().billingSupported());
            // All four conditions must hold for billing, and a null appId stops the test before
            // the config string is compared. Unlike the else branch, this path dismisses without
            // sending onPaymentClosed to the delegate.
            if (appId != null && PapayaConfigBase.SOURCE.equals("market") && PPYBillingManager.getBilling().billingSupported() && SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.GLOBAL) {
                dismiss();
                GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_IAB_click_yes", Papaya.getApplicationContext().getPackageName(), 1);
                // The app id and payment are registered with the billing manager before purchase
                // is called with the kept context and this dialog.
                PPYBillingManager.getBilling().setPurchaseDetail(appId, payment);
                PPYBillingManager.getBilling().purchase(ctx, this, appId);
            } else {
                // Fallback: dismiss and report closing first, then open the get-papayas page from
                // a posted runnable.
                hideCallDelegate();
                GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_No_IAB_click_yes", Papaya.getApplicationContext().getPackageName(), 1);
                ViewUtils.post(new Runnable(){
                    public void run(){
                        PPYActivityManager.openPRIALink(null, "static_getpapayas");
                    }
                });
            }
        } else if (button == DialogInterface.BUTTON_POSITIVE) {
            // "No" always reports closing. The same four-part test only picks which analytics
            // event label is sent.
            hideCallDelegate();
            if (appId != null && PapayaConfigBase.SOURCE.equals("market") && PPYBillingManager.getBilling().billingSupported() && SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.GLOBAL) {
                GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_IAB_click_no", Papaya.getApplicationContext().getPackageName(), 1);
            } else {
                GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_No_IAB_click_no", Papaya.getApplicationContext().getPackageName(), 1);
            }
        }

    }

    /**
     * papayas is the amount offered and appears only in the prompt text. credit is the balance
     * shown. ID becomes appId, which makes the billing path possible.
     */
    public PurchasePapayasOverlayDialog(Context context, PPYPayment payment, int papayas, String ID, int credit) {
        super(context);

        ctx = context;
        appId = ID;
        this.payment = payment;

        LinearLayout mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);

        {
            LinearLayout topView = new LinearLayout(context);
            topView.setOrientation(LinearLayout.HORIZONTAL);
            mainView.addView(topView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            LazyImageView imageView = new LazyImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Same icon order as the payment dialog: a resource id above zero, then a drawable,
            // then a URL; otherwise the image is hidden.
            if (payment.getIconID() > 0)
                imageView.setImageResource(payment.getIconID());
            else if (payment.getIconDrawable() != null)
                imageView.setImageDrawable(payment.getIconDrawable());
            else if (payment.getIconURL() != null)
                imageView.setImageUrl(payment.getIconURL());
            else
                imageView.setVisibility(View.GONE);
            LinearLayout.LayoutParams paymentImageViewLayoutParams = new LinearLayout.LayoutParams(ViewUtils.rp(45), ViewUtils.rp(45));
            topView.addView(imageView, paymentImageViewLayoutParams);

            LinearLayout paymentInfoView = new LinearLayout(context);
            paymentInfoView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams paymentInfoViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paymentInfoViewLayoutParams.leftMargin = ViewUtils.rp(5);
            topView.addView(paymentInfoView, paymentInfoViewLayoutParams);

            TextView paymentDescriptionView = new TextView(context);
            paymentDescriptionView.setTextSize(16);
            // The prompt joins two formatted strings: the first holds the papaya count, the second
            // the payment name.
            paymentDescriptionView.setText(LangUtils.format(Papaya.getString("payment_buy_papayas1"), papayas) + LangUtils.format(Papaya.getString("payment_buy_papayas1_2"), payment.getName()));
            paymentDescriptionView.setTextColor(Color.BLACK);
            paymentInfoView.addView(paymentDescriptionView);

            // userInfoView is added to mainView before the separator, so the line is drawn below
            // the user row, not between the rows.
            userInfoView = new LinearLayout(context);
            userInfoView.setOrientation(LinearLayout.HORIZONTAL);
            mainView.addView(userInfoView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            separatorView = new ImageView(context);
            LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.rp(1));
            separatorViewLayoutParams.topMargin = ViewUtils.rp(5);
            separatorViewLayoutParams.bottomMargin = ViewUtils.rp(5);               
            separatorView.setBackgroundResource(RR.drawableID("line"));
            mainView.addView(separatorView, separatorViewLayoutParams);            
            
            userImageView = new UserImageView(context);
            userInfoView.addView(userImageView, new LinearLayout.LayoutParams(ViewUtils.rp(45), ViewUtils.rp(45)));

            LinearLayout nicknameView = new LinearLayout(context);
            nicknameView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams nicknameViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            nicknameViewLayout.leftMargin = ViewUtils.rp(5);
            userInfoView.addView(nicknameView, nicknameViewLayout);

            usernameView = new TextView(context);
            usernameView.setTextColor(Color.parseColor("#585858"));
            usernameView.setTextSize(14);            
            usernameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams usernameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            usernameLayoutParams.weight = 1;
            nicknameView.addView(usernameView, usernameLayoutParams);

            creditView = new TextView(context);
            creditView.setTextColor(Color.parseColor("#585858"));
            creditView.setTextSize(14);            
            LinearLayout.LayoutParams creditViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            creditViewLayoutParams.weight = 1;
            nicknameView.addView(creditView, creditViewLayoutParams);

            setView(mainView);
            setIcon(RR.drawableID("papaya"));

            // onClick and onKeyDown test the button constants, not the labels, so these slots must
            // stay in step with them.
            setTitle(Papaya.getString("wrong_title"));
            setButton(AlertDialog.BUTTON_NEGATIVE, Papaya.getString("base_yes"), this);
            setButton(AlertDialog.BUTTON_POSITIVE, Papaya.getString("base_no"), this);

            userInfoView.setVisibility(View.GONE);

            separatorView.setVisibility(View.VISIBLE);
            userInfoView.setVisibility(View.VISIBLE);

            userImageView.setImageUrl(LangUtils.format("getavatarhead?uid=%d", SocialSessionInternal.getInstance().getUID()));
            usernameView.setText(SocialSessionInternal.getInstance().getNickname());

            // The balance text is formatted from the credit argument. This dialog never compares
            // the balance with a price.
            creditView.setText(LangUtils.format(Papaya.getString("text_current_balance"), credit));

        }
    }

    /**
     * Close notices from billing are not forwarded. Closing reaches the delegate only through
     * hideCallDelegate.
     */
    @Override
    public void onPaymentClosed(PPYPayment payment) {
    }

    /**
     * Billing failure: hides loading, dismisses, forwards the error code and reason to the
     * payment's delegate if one is set, then logs a warning.
     */
    @Override
    public void onPaymentFailed(PPYPayment payment, int error, String reason) {
        hideLoading();
        dismiss();
        PPYPaymentDelegate delegate = payment.getDelegate();
        if (delegate != null)
            delegate.onPaymentFailed(payment, error, reason);
        LogUtils.w("onPaymentFailed: %d, %s", error, reason);
    }

    /**
     * Billing success: hides loading, dismisses, then forwards the finish to the payment's
     * delegate if one is set.
     */
    @Override
    public void onPaymentFinished(PPYPayment payment) {
        hideLoading();
        dismiss();
        PPYPaymentDelegate delegate = payment.getDelegate();
        if (delegate != null)
            delegate.onPaymentFinished(payment);
    }
    
    /**
     * Variant with a fixed prompt and no app id or offered amount. Because appId stays null, yes
     * in onClick always closes and opens the get-papayas page.
     */
    public PurchasePapayasOverlayDialog(Context context, PPYPayment payment, int credit) {
        super(context);

        ctx = context;
        this.payment = payment;

        LinearLayout mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);

        {
            LinearLayout topView = new LinearLayout(context);
            topView.setOrientation(LinearLayout.HORIZONTAL);
            mainView.addView(topView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            LazyImageView imageView = new LazyImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (payment.getIconID() > 0)
                imageView.setImageResource(payment.getIconID());
            else if (payment.getIconDrawable() != null)
                imageView.setImageDrawable(payment.getIconDrawable());
            else if (payment.getIconURL() != null)
                imageView.setImageUrl(payment.getIconURL());
            else
                imageView.setVisibility(View.GONE);
            LinearLayout.LayoutParams paymentImageViewLayoutParams = new LinearLayout.LayoutParams(ViewUtils.rp(45), ViewUtils.rp(45));
            topView.addView(imageView, paymentImageViewLayoutParams);

            LinearLayout paymentInfoView = new LinearLayout(context);
            paymentInfoView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams paymentInfoViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paymentInfoViewLayoutParams.leftMargin = ViewUtils.rp(5);
            topView.addView(paymentInfoView, paymentInfoViewLayoutParams);
            
            TextView paymentDescriptionView = new TextView(context);
            paymentDescriptionView.setTextSize(16);
            // A single fixed string, unlike the other constructor, which formats in the count and
            // item name.
            paymentDescriptionView.setText(Papaya.getString("payment_buy_papayas2"));
            paymentDescriptionView.setTextColor(Color.BLACK);
            paymentInfoView.addView(paymentDescriptionView);

            userInfoView = new LinearLayout(context);
            userInfoView.setOrientation(LinearLayout.HORIZONTAL);
            mainView.addView(userInfoView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            separatorView = new ImageView(context);
            LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.rp(1));
            separatorViewLayoutParams.topMargin = ViewUtils.rp(5);
            separatorViewLayoutParams.bottomMargin = ViewUtils.rp(5);
            separatorView.setBackgroundResource(RR.drawableID("line"));
            mainView.addView(separatorView, separatorViewLayoutParams);
            
            userImageView = new UserImageView(context);
            userInfoView.addView(userImageView, new LinearLayout.LayoutParams(ViewUtils.rp(45), ViewUtils.rp(45)));

            LinearLayout nicknameView = new LinearLayout(context);
            nicknameView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams nicknameViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            nicknameViewLayout.leftMargin = ViewUtils.rp(5);
            userInfoView.addView(nicknameView, nicknameViewLayout);

            usernameView = new TextView(context);
            usernameView.setTextColor(Color.parseColor("#585858"));
            usernameView.setTextSize(14);                
            usernameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams usernameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            usernameLayoutParams.weight = 1;
            nicknameView.addView(usernameView, usernameLayoutParams);

            creditView = new TextView(context);
            creditView.setTextColor(Color.parseColor("#585858"));
            creditView.setTextSize(14);                
            LinearLayout.LayoutParams creditViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            creditViewLayoutParams.weight = 1;
            nicknameView.addView(creditView, creditViewLayoutParams);

            setView(mainView);
            setIcon(RR.drawableID("papaya"));

            setTitle(Papaya.getString("wrong_title"));
            setButton(AlertDialog.BUTTON_NEGATIVE, Papaya.getString("base_yes"), this);
            setButton(AlertDialog.BUTTON_POSITIVE, Papaya.getString("base_no"), this);

            // Apart from the prompt text and constructor arguments, the rest of the view tree
            // matches the five-argument constructor.
            userInfoView.setVisibility(View.GONE);

            separatorView.setVisibility(View.VISIBLE);
            userInfoView.setVisibility(View.VISIBLE);

            userImageView.setImageUrl(LangUtils.format("getavatarhead?uid=%d", SocialSessionInternal.getInstance().getUID()));
            usernameView.setText(SocialSessionInternal.getInstance().getNickname());

            creditView.setText(LangUtils.format(Papaya.getString("text_current_balance"), credit));

        }
    }
    /**
     * Back is only intercepted while no loading is shown. Then it runs the "no" branch of onClick,
     * which closes the dialog, notifies the delegate and logs the no event, and the key is
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isLoading()) {
                onClick(this, DialogInterface.BUTTON_POSITIVE);
                // dismiss follows the onClick call, which has already dismissed through
                // hideCallDelegate.
                dismiss();
                return true;
            } 
        }

        // Other keys, and back while loading, go to the superclass.
        return super.onKeyDown(keyCode, event);
    }
}
