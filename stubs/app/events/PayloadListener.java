// Stand-in for the UMP consent SDK OnConsentFormDismissedListener (error is null when the form closed without one).
package app.events;

public interface PayloadListener {
    void onPayload(Payload error);
}
