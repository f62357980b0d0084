// Stand-in for the host program's restriction checks.
package z9.drivers.access;

import z9.meta.ObjectModel;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.types.DevGroup;

public class RestrictionEvaluator {
    /** True when the dev is a member of the group or of a group inside it. */
    public static boolean inDevGroup(int devUnid, DevGroup devGroup) {
        for (Dev member : devGroup.members) {
            if (member.unid != null && member.unid == devUnid) return true;
            if (member.getDevType() == DevType.DEV_GROUP && inDevGroup(devUnid, ObjectModel.proxySafeCast(member, DevGroup.class))) return true;
        }
        return false;
    }
}
