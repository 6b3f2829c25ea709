/*
 * Payload listener that ignores every payload it receives.
 */
package app.popup;

import app.events.Payload;
import app.events.PayloadListener;

public final class NoOpListener implements PayloadListener {
    @Override
    public final void onPayload(Payload payload) {
    }
}
