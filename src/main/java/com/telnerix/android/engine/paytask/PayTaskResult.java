package com.telnerix.android.engine.paytask;

/**
 *
 * @description
 *          This class encapsulates a result to be treated as BINARY
 *          I,e either successfully completed or failed
 *          Do not ever use this class to notify status, use {@link com.telnerix.android.engine.paytask.PayTaskStatus}
 *          instead
 */
public class PayTaskResult {
     /**
      * Defaults to false, so a result that is never set reads as a failure.
      */
     boolean sucess;
     /**
      * Defaults to 0; the shown code gives no other meaning to its values.
      */
     int   errorCode;
     String view;               // a view that needs to be rendered if any


    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

}
