// Stand-in for the host program's element of a binary card data format.
package z9.om.cred.dataformat.binary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public abstract class BinaryElement {
    @Id @GeneratedValue public Integer unid;

    public abstract BinaryElementType getType();
}
