// Stand-in for the host program's node (site) entity.
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Node {
    @Id @GeneratedValue public Integer unid;
    public String name;
}
