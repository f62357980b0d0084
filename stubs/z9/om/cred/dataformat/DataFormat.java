// Stand-in for the host program's card data format entity.
package z9.om.cred.dataformat;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public abstract class DataFormat {
    @Id @GeneratedValue public Integer unid;
    public DataFormatType dataFormatType;
}
