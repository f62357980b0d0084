// Stand-in for the host program's change of an active/inactive aspect of a device.
package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;

public class ActivityStateDelta extends DevStateDelta {
    public ActivityStateDelta(DevAspect aspect, ActivityState state) {
        super(aspect, state);
    }
}
