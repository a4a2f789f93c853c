/*
 * Shows a spinner the user cannot cancel while a challenge-accept query runs, then turns the
 * server reply into a challenge record. acceptChallenge shows the dialog and submits the query
 * with this object as the delegate, and each callback dismisses the dialog first. A failed query
 * shows a toast. A non-null reply closes every activity, then hands the record to the challenge
 * service's accepted event.
 */
package com.jalvedex.social.internal.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.internal.SocialChallengeServiceInternal;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import org.json.JSONObject;

public class AcceptChallengeDialog extends ProgressDialog implements PPYSocialQuery.QueryDelegate {
  /**
   * Record id sent with the most recent query.
   */
  int rid;
  Activity activity;

  public AcceptChallengeDialog(Activity activity) {
    super(activity);
    this.activity = activity;
    setMessage(Papaya.getString("accepting_challenge"));
    // Because the dialog cannot be cancelled, only a query callback closes it.
    setCancelable(false);
  }

  public void acceptChallenge(int rid) {
    this.rid = rid;
    show();
    setIndeterminate(true);
    PPYSocialQuery query = new PPYSocialQuery("w_challenge_accept", this);
    query.put("rid", rid);
    SocialInternalBase.getInstance().submitQuery(query);
  }

  // PPYSocialQuery.QueryDelegate
  @Override
  public void onQueryFailed(PPYSocialQuery query, String error) {
    dismiss();
    ViewUtils.showToast(Papaya.getString("fail_accept_challenge"), Toast.LENGTH_SHORT);
  }

  @Override
  public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
    this.dismiss();

    // A null response dismisses the dialog with no toast and no event.
    if (response != null) {
      PPYSocialChallengeRecord record = new PPYSocialChallengeRecord();
      record.setRecordID(response.optInt("id", 0));
      record.setChallengeDefinitionID(response.optInt("cid", 0));
      record.setSenderUserID(response.optInt("sender_id", 0));
      record.setReceiverUserID(response.optInt("receiver_id", 0));
      record.setMessage(response.optString("message", null));

      int type = response.optInt("payload_type", 0);
      String payload = response.optString("payload", null);

      // A payload_type of 0 stores the payload as text. Any other value Base64-decodes it to
      // bytes, and a missing payload is stored as null binary.
      if (type == 0)
        record.setPayload(payload);
      else {
        byte[] binary = null;
        if (payload != null)
          binary = IOUtils.Base64.decode(payload);
        record.setPayloadBinary(binary);
      }

      // A failure to finish the activities is only logged, so the accepted event still fires.
      try {
        PPYActivityManager.finishAllActivities();
      } catch (Exception e) {
        if (LogUtils.DW) {
          LogUtils.dw("Failed to finish the activity: " + e);
        }
      }

      SocialChallengeServiceInternal.instance().fireChallengeAccepted(record);
    }
  }
}
