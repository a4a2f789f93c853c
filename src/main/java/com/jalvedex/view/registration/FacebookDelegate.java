package com.jalvedex.view.registration;

/**
 * Callbacks for the Facebook login outcome: error, finished with JSON, canceled, or failed.
 */
public interface FacebookDelegate {

	public abstract void onError();

	public abstract void onFacebookFinished(String json);

	public abstract void onFacebookCanceled();

	public abstract void onFacebokFailed();

}
