// Stand-in for the UMP consent SDK accessor of the ConsentInformation (the same one zza.zzb() gives).
package q5;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzj;

public final class ConsentInformationProvider {
    public static zzj getConsentInformation() {
        return zza.zza(null).zzb();
    }
}
