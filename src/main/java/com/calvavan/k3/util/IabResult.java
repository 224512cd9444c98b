package com.calvavan.k3.util;

/**
 * The outcome of an in-app billing operation: a billing response code (0 is success) or one of
 * IabHelper's own error codes, and a message.
 */
public class IabResult {
  private final int mResponse;
  private final String mMessage;

  public IabResult(int response, String message) {
    mResponse = response;
    mMessage = message + " (response: " + response + ")";
  }

  public boolean isSuccess() {
    return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  public String toString() {
    return "IabResult: " + mMessage;
  }
}
