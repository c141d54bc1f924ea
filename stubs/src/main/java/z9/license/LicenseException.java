// Stand-in for the Z9 platform: a licence refusal.
package z9.license;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
