// Stand-in for the UMP consent SDK FormError.
package app.events;

public final class Payload {
    private final int errorCode;
    private final String message;

    public Payload(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
