// Stand-in for the host program's one sync step of one host object for one door.
package z9.drivers.apisync;

import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public class ApiSyncTaskElement {
    public final SyncObjType syncObjType;
    /** The host object; null when it is gone. */
    public final Object obj;
    public final Integer objUnid;
    public final SyncStateElement syncStateElement;
    public final SyncUpdateSpec syncUpdateSpec = new SyncUpdateSpec();
    public Object apiUpdate;
    public Object apiDelete;

    public ApiSyncTaskElement(SyncObjType syncObjType, Object obj, Integer objUnid, SyncStateElement syncStateElement) {
        this.syncObjType = syncObjType;
        this.obj = obj;
        this.objUnid = objUnid;
        this.syncStateElement = syncStateElement;
    }
}
