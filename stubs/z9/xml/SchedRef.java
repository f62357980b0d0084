// Stand-in for the host program's reference to a Sched.
package z9.xml;

import z9.om.sched.Sched;

public class SchedRef extends ObjRef {
    public SchedRef(Sched o) {
        super("Sched", o.unid, o.name);
    }
}
