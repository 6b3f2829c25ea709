/*
 * Receives the Mobile Ads SDK callback for completed initialization and does nothing with the
 * reported status.
 */
package app.popup

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        // Informed that Admob initialization is completed.
    }
}
