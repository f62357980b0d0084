// Stand-in for the host program's change of a device's comm encryption state.
package z9.db.devstatedelta;

import z9.om.dev.state.CommEncryptionState;

public class CommEncryptionStateDelta extends DevStateDelta {
    public CommEncryptionStateDelta(CommEncryptionState state) {
        super(CommEncryptionState.class, state);
    }
}
