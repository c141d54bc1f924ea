// Stand-in for the Z9 platform: a domain object the driver does not send (recorded, not retried).
package z9.drivers;

public class SkipDomainObjectException extends RuntimeException {
    public SkipDomainObjectException(String message) {
        super(message);
    }
}
