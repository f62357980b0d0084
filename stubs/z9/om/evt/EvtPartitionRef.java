// Stand-in for the host program's partition reference kept in an event.
package z9.om.evt;

import javax.persistence.Embeddable;

@Embeddable
public class EvtPartitionRef {
    public Integer unid;
}
