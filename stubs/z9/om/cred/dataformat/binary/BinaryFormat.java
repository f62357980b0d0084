// Stand-in for the host program's binary card data format: ordered field elements.
package z9.om.cred.dataformat.binary;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.DataFormatType;

@Entity
public class BinaryFormat extends DataFormat {
    public Integer maxBits;
    @OneToMany(cascade = CascadeType.ALL) @JoinColumn(name = "binaryFormat_unid") @OrderColumn public List<BinaryElement> elements = new ArrayList<>();

    public BinaryFormat() {
        dataFormatType = DataFormatType.BINARY;
    }

    public Integer getMaxBits() { return maxBits; }
}
