// Stand-in for the Z9 platform: a domain object that cannot be converted to the device's form.
package z9.drivers;

public class UnconvertableDomainObjectException extends RuntimeException {
    public UnconvertableDomainObjectException(String message) {
        super(message);
    }
}
