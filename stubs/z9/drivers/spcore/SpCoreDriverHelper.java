// Stand-in for the host program's controller helpers.
package z9.drivers.spcore;

import org.joda.time.DateTimeZone;

public class SpCoreDriverHelper {
    /** The canonical id of a time zone id (an alias gives the zone it stands for). */
    public static String mapTimeZoneIdToControllerPreferred(String timeZoneId) {
        return timeZoneId == null ? null : DateTimeZone.forID(timeZoneId).getID();
    }
}
