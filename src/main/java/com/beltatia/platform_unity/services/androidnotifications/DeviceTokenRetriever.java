/*
 * Fetches the Firebase Cloud Messaging registration token and passes it to a callback when the
 * asynchronous request completes. One shared instance is created lazily from the first context
 * supplied. The callback is held statically, so set it before calling updateDeviceToken; otherwise
 * the token is dropped.
 */
package com.beltatia.platform_unity.services.androidnotifications;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class DeviceTokenRetriever {
	protected static final String TAG_UNITY = "UnityNotifications";

	protected Context context;
	protected static DeviceTokenRetriever mInstance;
	protected static TokenRetrievedCallback mTokenRetrievedCallback;

	protected boolean isFirebaseInitialized() {
		return !FirebaseApp.getApps(context).isEmpty();
	}

	public DeviceTokenRetriever(Context context) {
		this.context = context;
	}

	/**
	 * Any context passed after the first call is ignored, because the existing instance is
	 * returned.
	 */
	public static DeviceTokenRetriever getDeviceTokenRetrieverImpl(Context context){
	    if (mInstance != null){
            return mInstance;
        }

        mInstance = new DeviceTokenRetriever(context);
        return mInstance;
	}

	public void setTokenRetrievedCallback(TokenRetrievedCallback tokenRetrievedCallback) {
		mTokenRetrievedCallback = tokenRetrievedCallback;
	}

	public void updateDeviceToken() {
        // With no FirebaseApp registered, the method returns early and the callback never fires.
        if (!isFirebaseInitialized()) {
            Log.w(TAG_UNITY, "Firebase is not initialized.");
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG_UNITY, "Fetching Firebase Messaging registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    // Reading the static field once keeps the null check and the call on the same
                    // value.
                    TokenRetrievedCallback callback = mTokenRetrievedCallback;
                    if (callback != null) {
						callback.onTokenRetrieved(token);
                    }
                });
	}
}
