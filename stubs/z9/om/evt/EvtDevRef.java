// Stand-in for the host program's device reference kept in an event.
package z9.om.evt;

import javax.persistence.Embeddable;
import z9.om.dev.Dev;

@Embeddable
public class EvtDevRef {
    public Integer unid;
    public String name;

    public EvtDevRef() {
    }

    public EvtDevRef(Dev dev) {
        this.unid = dev.unid;
        this.name = dev.name;
    }

    @Override
    public String toString() {
        return "EvtDevRef(unid=" + unid + ", name=" + name + ")";
    }
}
