/*
 * A one-method callback, so Java and Kotlin callers can pass a lambda.
 */
package com.beltatia.platform_unity.services.androidnotifications;

/**
 * Receives the push token that DeviceTokenRetriever fetched.
 */
public interface TokenRetrievedCallback {
	void onTokenRetrieved(String token);
}
