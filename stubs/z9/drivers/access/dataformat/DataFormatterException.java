// Stand-in for the host program's exception for a credential that cannot be encoded.
package z9.drivers.access.dataformat;

public class DataFormatterException extends Exception {
    public DataFormatterException(String message) {
        super(message);
    }
}
