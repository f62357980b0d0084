// Stand-in for the host program's privilege entity.
package z9.om.cred.priv;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Version;

@Entity
public abstract class Priv {
    @Id @GeneratedValue public Integer unid;
    @Version public Integer version;
    public String name;
    public PrivType privType;
}
