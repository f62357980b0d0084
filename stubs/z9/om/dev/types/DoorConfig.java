// Stand-in for the host program's door settings.
package z9.om.dev.types;

import javax.persistence.Embeddable;

@Embeddable
public class DoorConfig {
    public Boolean devActionsDisabled;
    public Boolean ignoreParentEmergencyStaticStateLocked;
    public Boolean ignoreParentEmergencyStaticStateUnlocked;
    /** Event codes not to be recorded for this door, comma-separated. */
    public String ignoredEvtCodes;
}
