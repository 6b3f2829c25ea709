// Stand-in for the UMP consent SDK ConsentInformation: consent is not required here, so ads may be requested.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

import app.events.Payload;
import r1.ConsentRequestSettings;

public final class zzj {
    /** Consent status "not required". */
    public static final int NOT_REQUIRED = 1;
    static final zzj INSTANCE = new zzj();

    public interface SuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface FailureListener {
        void onConsentInfoUpdateFailure(Payload error);
    }

    public int getConsentStatus() {
        return NOT_REQUIRED;
    }

    public boolean canRequestAds() {
        return true;
    }

    /** No server to ask: the update succeeds at once. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestSettings params, SuccessListener success, FailureListener failure) {
        success.onConsentInfoUpdateSuccess();
    }
}
