// Stand-in for the host program's change of a device's comm state, with the event to save when it changes.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;

public class CommStateDelta extends DevStateDelta {
    public final EvtBuilder evtBuilder;

    public CommStateDelta(CommState commState) {
        this(commState, null);
    }

    public CommStateDelta(CommState commState, EvtBuilder evtBuilder) {
        super(CommState.class, commState);
        this.evtBuilder = evtBuilder;
    }
}
