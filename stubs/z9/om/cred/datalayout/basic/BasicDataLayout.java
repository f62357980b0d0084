// Stand-in for the host program's basic data layout: one data format.
package z9.om.cred.datalayout.basic;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.DataLayoutType;

@Entity
public class BasicDataLayout extends DataLayout {
    @ManyToOne public DataFormat dataFormat;

    public BasicDataLayout() {
        layoutType = DataLayoutType.BASIC;
    }
}
