// Stand-in for the UMP consent SDK ConsentRequestParameters (no settings used).
package r1;

public final class ConsentRequestSettings {
}
