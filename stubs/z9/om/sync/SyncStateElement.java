// Stand-in for the host program's sync state: what a door holds of one host object.
package z9.om.sync;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class SyncStateElement {
    @Id @GeneratedValue public Integer unid;
    public Integer doorUnid;
    public SyncObjType syncObjType;
    public Integer objUnid;
    /** The device's id of the object, or null when the device does not hold it. */
    public String remoteTag;
    public Integer syncedVersion;
}
