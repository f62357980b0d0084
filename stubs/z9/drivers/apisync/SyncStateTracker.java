// Stand-in for the host program's record, kept in the database, of what one door holds.
package z9.drivers.apisync;

import java.util.List;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public class SyncStateTracker {
    private final int doorUnid;

    public SyncStateTracker(int doorUnid) {
        this.doorUnid = doorUnid;
    }

    private Criteria criteria(Session session, SyncObjType syncObjType) {
        Criteria c = session.createCriteria(SyncStateElement.class).add(Restrictions.eq("doorUnid", doorUnid));
        return syncObjType == null ? c : c.add(Restrictions.eq("syncObjType", syncObjType));
    }

    public boolean isEmpty(Session session) {
        return criteria(session, null).setMaxResults(1).list().isEmpty();
    }

    @SuppressWarnings("unchecked")
    public List<SyncStateElement> getSyncStateElements(Session session, SyncObjType syncObjType) {
        return criteria(session, syncObjType).list();
    }

    public SyncStateElement getSyncStateElement_MatchingRemoteTag(Session session, SyncObjType syncObjType, String remoteTag) {
        return (SyncStateElement) criteria(session, syncObjType).add(Restrictions.eq("remoteTag", remoteTag)).setMaxResults(1).uniqueResult();
    }

    public SyncStateElement getSyncStateElement_MatchingObjUnid(Session session, SyncObjType syncObjType, int objUnid) {
        return (SyncStateElement) criteria(session, syncObjType).add(Restrictions.eq("objUnid", objUnid)).setMaxResults(1).uniqueResult();
    }

    /** Clears the synced versions of these objects, so that the next pass sends them again. */
    public void rewind(Session session, SyncObjType syncObjType, java.util.Collection<Integer> objUnids) {
        for (Object o : criteria(session, syncObjType).add(Restrictions.in("objUnid", objUnids)).list()) {
            ((SyncStateElement) o).syncedVersion = null;
        }
    }
}
