// Stand-in for the host program's element of a door access privilege.
package z9.om.cred.priv;

import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;

@Entity
public class DoorAccessPrivElement {
    @Id @GeneratedValue public Integer unid;
    public Date expires;
    @ManyToOne public Door door;
    @ManyToOne public DevGroup devGroup;
    @ManyToOne public Sched sched;
}
