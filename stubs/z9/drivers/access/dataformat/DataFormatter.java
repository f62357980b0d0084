// Stand-in for the host program's card data formatter, for binary formats.
package z9.drivers.access.dataformat;

import java.math.BigInteger;
import z9.meta.ObjectModel;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryElementType;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;

public class DataFormatter {
    private final BinaryFormat binaryFormat;

    private DataFormatter(BinaryFormat binaryFormat) {
        this.binaryFormat = binaryFormat;
    }

    public static DataFormatter forDataFormat(DataFormat dataFormat) {
        return new DataFormatter(ObjectModel.proxySafeCast(dataFormat, BinaryFormat.class));
    }

    /** Writes each field element's value (its static value, or the read's value) in element order. */
    public void encode(BitBuffer bb, DecodedRead read) throws DataFormatterException {
        for (BinaryElement e : binaryFormat.elements) {
            if (e.getType() != BinaryElementType.FIELD) continue;
            FieldBinaryElement fe = ObjectModel.proxySafeCast(e, FieldBinaryElement.class);
            BigInteger value = fe.staticValue != null ? fe.staticValue : read.get(fe.field);
            if (value == null) {
                throw new DataFormatterException("No value for field " + fe.field);
            }
            bb.put(value, fe.bitCount);
        }
    }
}
