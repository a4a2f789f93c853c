// Stand-in for the Amazon FPS Java library's single-use payment pipeline (the retired Amazon
// Flexible Payments Service; no registry serves it). The payment service is not rebuilt: the
// parameters are collected, and getUrl() fails, so no payment page is ever opened or paid.
package com.amazonaws.cbui;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.SignatureException;
import java.util.TreeMap;

public class AmazonFPSSingleUsePipeline {
    private final String accessKey;
    private final TreeMap<String, String> parameters = new TreeMap<String, String>();

    public AmazonFPSSingleUsePipeline(String accessKey, String secretKey) {
        this.accessKey = accessKey;
    }

    public void setMandatoryParameters(String callerReference, String returnUrl, String transactionAmount) {
        parameters.put("callerReference", callerReference);
        parameters.put("returnURL", returnUrl);
        parameters.put("transactionAmount", transactionAmount);
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getUrl() throws MalformedURLException, SignatureException, UnsupportedEncodingException {
        if (parameters.get("callerReference") == null || parameters.get("transactionAmount") == null) {
            throw new MalformedURLException("mandatory parameters are missing");
        }
        throw new SignatureException("Amazon FPS is not available for caller " + accessKey);
    }
}
