/*
 * Settings for an Amazon FPS single-use payment: service and co-branded UI endpoints, signature
 * settings, currency and reason, and helper URLs under the default web host. It also holds mutable
 * static state for the amount, the papaya count and the caller reference that the server returns.
 */
package com.jalvedex.amazon;

import com.jalvedex.base.PapayaConfigBase;

public class AmazonConfig {
    private static final boolean sandbox = false;
    public static final String AwsAccessKey;
    public static final String AwsSecretKey;
    public static final String AwsServiceEndPoint = "https://fps.amazonaws.com";
    public static final String CBUIServiceEndPoint = "https://authorize.payments.amazon.com/cobranded-ui/actions/start";
    public static final String PipelineName = "SingleUse"; // determines which
    // cbui pipeline
    // to return
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String SignatureVersion = "2";
    public static final String SignatureMethod = "HmacSHA256";
    public static final String UserAgent = "Amazon FPS " + " Java Library";

    // caller reference returned by the server
    public static String CallerRE = null;

    /**
     * Passed as the return URL among the pipeline's mandatory parameters.
     */
    public final static String ReturnURL = PapayaConfigBase.DEFAULT_WEB_HOST //
            + "amazon_callback";

    // web request to get caller references.
    public final static String CallerRefURL = PapayaConfigBase.DEFAULT_WEB_HOST //
            + "amazon_create_call_reference";

    // web request to save request and transaction ID info.
    public final static String SaveIdURL = PapayaConfigBase.DEFAULT_WEB_HOST //
            + "amazon_save_request_transaction";

    // web request to update status
    public final static String UpdateStatusRefURL = PapayaConfigBase.DEFAULT_WEB_HOST //
            + "amazon_update_status";

    public static final String ACTION_GETSTATUS = "GetTransactionStatus";

    public static final String ACTION_PAY = "Pay";

    public static final String PaymentReason = "get papayas";

    public static final String PaymantMethod = "ABT,ACH,CC"; // payment methods
    public static final String ServiceVersion = "2009-01-09";
    public static final String CurrencyCode = "USD";

    /**
     * Amount is sent to CallerRefURL as price and also becomes the pipeline's transaction amount.
     * Papayas is sent alongside it, so change the two together.
     */
    public static String Amount = "5.0";
    public static String Papayas = "500";

    static {
        AwsAccessKey = "YOUR_AWS_ACCESS_KEY";
        AwsSecretKey = "YOUR_AWS_SECRET_KEY";
    }
}
