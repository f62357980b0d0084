// Stand-in for the host program's schedule entity.
package z9.om.sched;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Version;

@Entity
public class Sched {
    @Id @GeneratedValue public Integer unid;
    @Version public Integer version;
    public String name;
}
