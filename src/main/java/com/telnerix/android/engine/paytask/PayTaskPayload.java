/*
 * A mutable holder for the values sent to the server for one purchase: phone number, item
 * description, transaction reference, purchase key, target url and a simulation flag. Fields are
 * package-private and none is checked when set.
 */
package com.telnerix.android.engine.paytask;

/**
 *
 * @descrption Date and Data that need to transferred to Server
 */
public class PayTaskPayload {
    String  msisdn;
    String  itemDesc;
    String  transactionRef;
    String  purchaseKey;
    String  url;
    /**
     * This is a boxed Boolean, so it stays null until it is set, and unboxing it while null
     * throws.
     */
    Boolean simulationMode;


    public Boolean getSimulationMode() {
        return simulationMode;
    }

    public void setSimulationMode(Boolean simulationMode) {
        this.simulationMode = simulationMode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }



    public String getPurchaseKey() {
        return purchaseKey;
    }

    public void setPurchaseKey(String purchaseKey) {
        this.purchaseKey = purchaseKey;
    }

    public String getTransactionRef() {
        return transactionRef;
    }

    public void setTransactionRef(String transactionRef) {
        this.transactionRef = transactionRef;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }



    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
}
