// Stand-in for the UMP consent SDK entry (UserMessagingPlatform): consent information and the privacy options form.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.content.Context;

import app.events.PayloadListener;

public final class zza {
    private static final zza INSTANCE = new zza();

    public static zza zza(Context context) {
        return INSTANCE;
    }

    /** The consent information. */
    public zzj zzb() {
        return zzj.INSTANCE;
    }

    /** The privacy options form. */
    public zza zzc() {
        return this;
    }

    /** Shows the privacy options form: there is nothing to ask here, so it is dismissed at once with no error. */
    public void zze(Activity activity, PayloadListener listener) {
        listener.onPayload(null);
    }
}
