// Stand-in for the host program's exception: a host object cannot be converted for the device.
package z9.drivers;

public class UnconvertableDomainObjectException extends RuntimeException {
    public UnconvertableDomainObjectException(String message) {
        super(message);
    }

    public UnconvertableDomainObjectException(Throwable cause) {
        super(cause);
    }
}
