// Stand-in for the host program's account entity.
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Account {
    @Id @GeneratedValue public Integer unid;
    public String name;
}
