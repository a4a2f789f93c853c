/*
 * Builds the signed co-branded UI URL for a single-use Amazon payment. The constructor creates the
 * pipeline with the configured keys and starts a request to CallerRefURL carrying price and
 * papayas, with this object as that request's delegate. On success the response becomes the caller
 * reference, the parameters are set and the URL is generated. On failure the same request is
 * restarted after two seconds.
 */
package com.jalvedex.amazon;

import com.amazonaws.cbui.AmazonFPSSingleUsePipeline;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.SignatureException;
import java.util.HashMap;

public class PPYSingleUsePipeline implements UrlRequest.RequestDelegate {

    /**
     * Becomes true only after a URL has been generated, so callers should check it before using
     * getUrl, which is null until then.
     */
    private boolean initFinish = false;
    private int retryCount = 0;
    AmazonFPSSingleUsePipeline pipeline;
    private UrlRequest callerRefRequest;
    private String url;

    public PPYSingleUsePipeline() {
        String akey = AmazonConfig.AwsAccessKey;

        String skey = AmazonConfig.AwsSecretKey;

        pipeline = new AmazonFPSSingleUsePipeline(akey, skey);

        HashMap<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("price", AmazonConfig.Amount);
        requestParams.put("papayas", AmazonConfig.Papayas);
        String temp = WebUtils.compositeUrl(AmazonConfig.CallerRefURL, requestParams);
        callerRefRequest = new UrlRequest(WebUtils.createURL(temp), false);
        callerRefRequest.setDelegate(this);
        callerRefRequest.start(true);
    }

    public boolean isInitFinish() {
        return initFinish;
    }

    public void setInitFinish(boolean initFinish) {
        this.initFinish = initFinish;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void requestFailed(UrlRequest request, int statusCode) {
        LogUtils.w("failed to get dada");
        // retry fetching the caller reference up to 5 times
        ViewUtils.postDelayed(new Runnable() {

            @Override
            public void run() {
                // With every attempt failing, restarts happen while retryCount is 0 through 4,
                // which is five retries. The sixth failure only logs and stops.
                if (retryCount < 5) {
                    callerRefRequest.start(true);
                    retryCount++;
                } else {
                    LogUtils.w("Get  CallerRefrence Error!!!");

                }

            }
        }, 2000);
    }

    @Override
    public void requestFinished(UrlRequest request) {
        LogUtils.i("sssssssssssss %s", LangUtils.utf8String(request.getData(), null));
        // The body is decoded as UTF-8 and stored in the shared static field, where other code can
        // read it.
        AmazonConfig.CallerRE = LangUtils.utf8String(request.getData(), null);
        pipeline.setMandatoryParameters(AmazonConfig.CallerRE, AmazonConfig.ReturnURL,
                AmazonConfig.Amount);
        // These literals repeat AmazonConfig.CurrencyCode and PaymentReason, so editing the config
        // alone does not change them.
        pipeline.addParameter("currencyCode", "USD");
        pipeline.addParameter("paymentReason", "get papayas");
        try {
            // Any of the three caught exceptions leaves url null and initFinish false, and no
            // retry follows.
            url = pipeline.getUrl();
            setInitFinish(true);
            LogUtils.d("Sample CBUI url for SingleUse pipeline : %s" + pipeline.getUrl());
        } catch (MalformedURLException e) {
            LogUtils.e("error in generate url");
            e.printStackTrace();
        } catch (SignatureException e) {
            LogUtils.e("error in generate url");
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            LogUtils.e("error in generate url");
            e.printStackTrace();
        }

    }

}
