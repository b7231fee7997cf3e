/*
 * Declares the platform's hidden call-ending interface so reflective code can cast to it and call
 * endCall.
 */
package com.android.internal.telephony;

/**
 * The hidden platform interface that CallStateReceiver reaches by reflection to end a call. The
 * SDK does not expose it, so it is declared here with the one method the app calls. At run time
 * the platform's own interface is used.
 */
public interface ITelephony {

    boolean endCall();
}
