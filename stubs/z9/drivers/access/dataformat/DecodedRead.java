// Stand-in for the host program's decoded card read: field values.
package z9.drivers.access.dataformat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import z9.om.cred.dataformat.DataFormatField;

public class DecodedRead {
    private final List<DecodedReadElement> elements;

    public DecodedRead(DecodedReadElement[] elements) {
        this.elements = new ArrayList<>(Arrays.asList(elements));
    }

    public List<DecodedReadElement> getElements() {
        return elements;
    }

    /** The value of the field, or null. */
    public BigInteger get(DataFormatField field) {
        for (DecodedReadElement e : elements) {
            if (e.field == field) return e.value;
        }
        return null;
    }
}
