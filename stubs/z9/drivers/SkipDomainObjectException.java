// Stand-in for the host program's exception: a host object is not to be sent to the device.
package z9.drivers;

public class SkipDomainObjectException extends RuntimeException {
    public SkipDomainObjectException(String message) {
        super(message);
    }
}
