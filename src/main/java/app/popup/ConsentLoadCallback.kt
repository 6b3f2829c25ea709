/*
 * Handles the result of loading the consent form. It logs any error payload, then always loads the
 * main banner ad and clears the owner's consent-request flag.
 */
package app.popup

import util.Logger
import app.events.Payload
import app.events.PayloadListener

class ConsentLoadCallback(
    val owner: BannerAdManager,
    val adUnitId: String,
    val isAdaptiveBanner: Boolean
) : PayloadListener {

    override fun onPayload(error: Payload?) {
        if (error != null) {
            Logger.error("gdpr", "loadAndShowConsent failed: ${error.errorCode}: ${error.message}")
        }
        owner.loadMainAd(adUnitId, isAdaptiveBanner)
        owner.consentRequested = false
    }
}
