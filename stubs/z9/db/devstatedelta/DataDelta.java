// Stand-in for the host program's change of a text aspect of a device.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

public class DataDelta extends DevStateDelta {
    public DataDelta(DevAspect aspect, String value) {
        super(aspect, value);
    }
}
