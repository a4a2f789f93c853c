// Stand-in for the Amazon FPS Java library's single-use payment pipeline (the retired Amazon
// Flexible Payments Service; no registry serves it). The payment service is not rebuilt: the
// parameters go nowhere, and getUrl() fails, so no payment page is ever opened or paid.
package com.amazonaws.cbui;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.SignatureException;

public class AmazonFPSSingleUsePipeline {
    private final String accessKey;

    public AmazonFPSSingleUsePipeline(String accessKey, String secretKey) {
        this.accessKey = accessKey;
    }

    public void setMandatoryParameters(String callerReference, String returnUrl, String transactionAmount) {
    }

    public void addParameter(String key, String value) {
    }

    public String getUrl() throws MalformedURLException, SignatureException, UnsupportedEncodingException {
        throw new SignatureException("Amazon FPS is not available for caller " + accessKey);
    }
}
