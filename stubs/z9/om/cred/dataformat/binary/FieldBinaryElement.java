// Stand-in for the host program's field element of a binary format: a field's value in bitCount bits.
package z9.om.cred.dataformat.binary;

import java.math.BigInteger;
import javax.persistence.Column;
import javax.persistence.Entity;
import z9.om.cred.dataformat.DataFormatField;

@Entity
public class FieldBinaryElement extends BinaryElement {
    public DataFormatField field;
    public int bitCount;
    /** Written instead of the field's value when set. */
    @Column(precision = 38, scale = 0) public BigInteger staticValue;

    public FieldBinaryElement() {
    }

    public FieldBinaryElement(DataFormatField field, int bitCount, BigInteger staticValue) {
        this.field = field;
        this.bitCount = bitCount;
        this.staticValue = staticValue;
    }

    @Override
    public BinaryElementType getType() {
        return BinaryElementType.FIELD;
    }
}
