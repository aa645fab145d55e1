/*
 * isFailure is just the negation of isSuccess, so every code other than RESPONSE_OK, including
 * USER_CANCELED (1), counts as a failure.
 */
package com.dorratec.sniperTerrorist3d;

// A billing outcome: Play's response code (0 is success) or IabHelper's own, negative. Sent to Unity.
public class IabResult {

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
