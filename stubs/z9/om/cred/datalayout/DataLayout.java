// Stand-in for the host program's card data layout entity.
package z9.om.cred.datalayout;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public abstract class DataLayout {
    @Id @GeneratedValue public Integer unid;
    public DataLayoutType layoutType;
}
