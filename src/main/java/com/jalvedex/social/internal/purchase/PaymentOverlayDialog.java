/*
 * Shows a confirmation dialog for spending papayas on a payment. It shows the item's icon, name
 * and description, then the user's avatar, nickname and balance, with close, more-papayas and
 * purchase buttons. Purchase first checks the balance against the price. If the balance is known
 * and too low, it shows a tip and reports failure to the payment's own delegate. Otherwise it
 * shows loading and starts a PPYUrlPaymentRequest; the result callbacks below dismiss the dialog
 * and forward to that delegate. Close and more-papayas dismiss the dialog and report closing, and
 * more-papayas then opens a page chosen by region.
 */
package com.jalvedex.social.internal.purchase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.RR;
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

/**
 * The dialog is both the button listener for its own buttons and a PPYPaymentDelegate, and it
 * hands itself to the payment request it starts.
 */
public class PaymentOverlayDialog extends OverlayCustomDialog implements DialogInterface.OnClickListener, PPYPaymentDelegate {
    /**
     * The payment being confirmed. Its delegate is read again at each use and may be null, so
     * every forward is guarded.
     */
    private PPYPayment payment;
    private LinearLayout userInfoView;
    private UserImageView userImageView;
    private TextView usernameView;
    private TextView creditView;
    private ImageView separatorView;
    /**
     * Balance taken from the constructor's papayas argument. A negative value skips the balance
     * check in onClick, so a balance of -1 lets the request go ahead.
     */
    private int credit = -1;

    private void showMorePapayasTips() {
        ViewUtils.showToast(Papaya.getString("tip_get_more_papayas"), Toast.LENGTH_SHORT);
    }

    /**
     * Dismisses first, then tells the payment's delegate, if one is set, that the dialog closed
     * without buying. The close and more-papayas buttons both use this.
     */
    private void hideCallDelegate() {
        dismiss();
        PPYPaymentDelegate delegate = payment.getDelegate();
        if (delegate != null)
            delegate.onPaymentClosed(payment);
    }

    @Override
    public void onClick(DialogInterface dlg, int button) {
        if (button == AlertDialog.BUTTON_POSITIVE) {
            // Worked case: a balance of 30 and a price of 50 stops here with a tip and a failure
            // of code -1 sent to the delegate, and the dialog stays open. A balance of 50 or more,
            // or a negative one, goes on to the request.
            if (credit >= 0 && credit < payment.getPapayas()) {
                showMorePapayasTips();
                PPYPaymentDelegate delegate = payment.getDelegate();
                if (delegate != null)
                    delegate.onPaymentFailed(payment, -1, "Not enough papayas!");
            } else {
                // Loading stays visible until onPaymentFailed or onPaymentFinished dismisses the
                // dialog.
                showLoading();
                GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buyitem_click_yes", Papaya.getApplicationContext().getPackageName(), 1);
                // Passes this dialog, itself a payment delegate, to the request along with the
                // payment, then starts it with true.
                PPYUrlPaymentRequest request = new PPYUrlPaymentRequest(payment, this);
                request.start(true);
            }
        } else if (button == DialogInterface.BUTTON_NEUTRAL) {
            hideCallDelegate();
            // The link is opened in a posted runnable, so it runs after the dismiss and close
            // notice above. The CHINA region gets a different page from every other region.
            ViewUtils.post(new Runnable(){
                public void run(){
                    if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA)
                        PPYActivityManager.openPRIALink(null, "static_getpapayasv2");
                    else
                        PPYActivityManager.openPRIALink(null, "static_getpapayas?papayas");
                }
            });
        } else if (button == BUTTON_NEGATIVE) {
            // Close only dismisses, notifies the delegate and sends the "no" analytics event; no
            // request is made.
            hideCallDelegate();
            GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buyitem_click_no", Papaya.getApplicationContext().getPackageName(), 1);
        }
    }

    /**
     * Builds the whole view tree at once: a top row with icon, name and description, a separator
     * line, then a row with avatar, nickname and balance. papayas is the user's balance; the price
     * comes from payment.getPapayas().
     */
    public PaymentOverlayDialog(Context context, PPYPayment payment, int papayas) {
        super(context);

        this.payment = payment;
        credit = papayas;

        LinearLayout mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);

        {
            LinearLayout topView = new LinearLayout(context);
            topView.setOrientation(LinearLayout.HORIZONTAL);
            mainView.addView(topView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            LazyImageView imageView = new LazyImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon source is chosen in this order: a resource id above zero, then a drawable,
            // then a URL. With none of them the image view is hidden, and the name column moves to
            // the left edge.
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

            TextView paymentNameView = new TextView(context);
            paymentNameView.setText(payment.getName());
            paymentNameView.setTextColor(Color.parseColor("#eca337"));
            paymentNameView.setTypeface(Typeface.DEFAULT_BOLD);
            paymentNameView.setTextSize(16);
            LinearLayout.LayoutParams paymentNameViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paymentInfoView.addView(paymentNameView, paymentNameViewLayoutParams);

            // The description sits in a ScrollView, so long text scrolls inside the dialog instead
            // of stretching it.
            ScrollView svPaymentDescriptionView = new ScrollView(context);
            LinearLayout.LayoutParams svPaymentDescriptionViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paymentInfoView.addView(svPaymentDescriptionView, svPaymentDescriptionViewLayoutParams);            
            
            TextView paymentDescriptionView = new TextView(context);
            paymentDescriptionView.setText(payment.getDescription());
            paymentDescriptionView.setTextColor(Color.DKGRAY);
            
            svPaymentDescriptionView.addView(paymentDescriptionView);

            separatorView = new ImageView(context);
            LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.rp(1));
            separatorViewLayoutParams.topMargin = ViewUtils.rp(2);
            separatorViewLayoutParams.bottomMargin = ViewUtils.rp(5);   
            separatorView.setBackgroundResource(RR.drawableID("line"));
            mainView.addView(separatorView, separatorViewLayoutParams);

            userInfoView = new LinearLayout(context);
            userInfoView.setOrientation(LinearLayout.HORIZONTAL);
            mainView.addView(userInfoView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            userImageView = new UserImageView(context);
            userInfoView.addView(userImageView, new LinearLayout.LayoutParams(ViewUtils.rp(45), ViewUtils.rp(45)));

            LinearLayout nicknameView = new LinearLayout(context);
            nicknameView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams nicknameViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            nicknameViewLayout.leftMargin = ViewUtils.rp(5);
            userInfoView.addView(nicknameView, nicknameViewLayout);

            usernameView = new TextView(context);
            usernameView.setTextColor(Color.BLACK);
            usernameView.setTypeface(Typeface.DEFAULT_BOLD);
            usernameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams usernameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            usernameLayoutParams.weight = 1;
            nicknameView.addView(usernameView, usernameLayoutParams);

            creditView = new TextView(context);
            creditView.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams creditViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            creditViewLayoutParams.weight = 1;
            nicknameView.addView(creditView, creditViewLayoutParams);

            setView(mainView);
            setIcon(RR.drawableID("papaya"));

            // The title joins two formatted strings: one with the item name, one with the price in
            // papayas.
            setTitle(LangUtils.format(Papaya.getString("purchase_title1"), payment.getName()) + LangUtils.format(Papaya.getString("purchase_title2"), payment.getPapayas()));
            setButton(BUTTON_NEGATIVE, Papaya.getString("close"), this);
            Drawable drawable = Papaya.getDrawable("morepapayas");
            // Neutral and positive button labels are text prefixed with a 16x16 scaled drawable,
            // plus a leading space as padding.
            setButton(BUTTON_NEUTRAL, ViewUtils.prefixWithDrawable(drawable, " " + Papaya.getString("button_more"), ViewUtils.rp(16), ViewUtils.rp(16)), this);
            drawable = Papaya.getDrawable("purchase");
            setButton(BUTTON_POSITIVE, ViewUtils.prefixWithDrawable(drawable, " " + Papaya.getString("button_purchase"), ViewUtils.rp(16), ViewUtils.rp(16)), this);

            separatorView.setVisibility(View.GONE);
            userInfoView.setVisibility(View.GONE);

            separatorView.setVisibility(View.VISIBLE);
            userInfoView.setVisibility(View.VISIBLE);

            userImageView.setImageUrl(LangUtils.format("getavatarhead?uid=%d", SocialSessionInternal.getInstance().getUID()));
            usernameView.setText(SocialSessionInternal.getInstance().getNickname());

            // Shows the raw balance value, so a balance of -1 would read as -1 followed by the
            // "papayas left" text.
            creditView.setText(credit + " " + Papaya.getString("text_papayas_left"));

            // Worked case: a balance of 20 and a price of 25 shows the tip as soon as the dialog
            // is built, yet purchase is still offered and onClick checks again. A balance of -1
            // also triggers the tip when the price is positive.
            if (credit < payment.getPapayas()) {
                showMorePapayasTips();
            }
        }
    }

    /**
     * Close notices from the request are not forwarded. The payment's delegate hears of closing
     * only through hideCallDelegate.
     */
    @Override
    public void onPaymentClosed(PPYPayment payment) {
    }

    /**
     * Request failure: dismisses the dialog, passes the same error code and reason to the
     * payment's delegate if one is set, then logs a warning.
     */
    @Override
    public void onPaymentFailed(PPYPayment payment, int error, String reason) {
        dismiss();
        PPYPaymentDelegate delegate = payment.getDelegate();
        if (delegate != null)
            delegate.onPaymentFailed(payment, error, reason);
        LogUtils.w("onPaymentFailed: %d, %s", error, reason);
    }

    /**
     * Request success: dismisses the dialog and forwards the finish to the payment's delegate if
     * one is set.
     */
    @Override
    public void onPaymentFinished(PPYPayment payment) {
        dismiss();
        PPYPaymentDelegate delegate = payment.getDelegate();
        if (delegate != null)
            delegate.onPaymentFinished(payment);
    }
}
