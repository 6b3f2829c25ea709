// Stand-in for Firebase Remote Config's value (text plus where it came from).
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }

    /** Throws NumberFormatException when the text is not a number. */
    public long asLong() {
        return Long.parseLong(value.trim());
    }

    /** Throws IllegalArgumentException when the text is not a boolean word. */
    public boolean asBoolean() {
        switch (value.trim().toLowerCase()) {
            case "1": case "true": case "t": case "yes": case "y": case "on":
                return true;
            case "": case "0": case "false": case "f": case "no": case "n": case "off":
                return false;
            default:
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
        }
    }
}
